/*
 * Records where one named entry starts in the packed resource and how many bytes it spans.
 */
package com.fenvonix.NesEmulator;

class Data {
	int offset;
	int size;
}
