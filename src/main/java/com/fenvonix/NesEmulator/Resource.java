/*
 * Indexes one packed raw resource and returns named byte ranges from it. The constructor reads the
 * whole resource and load parses its header into packs: an int count, then for each entry a
 * length-prefixed name, an offset int and a size int. get looks a name up, re-reads the resource,
 * skips to the offset and copies size bytes. Failures return null instead of throwing.
 */
package com.fenvonix.NesEmulator;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

public class Resource {

	private Context context;

	private int rid;

	public Resource(Context con, int r) {
		context = con;
		rid = r;
		load(getResource());
	}

	public byte[] getResource() {
		try {
			InputStream is = context.getResources().openRawResource(rid);
			byte[] data = new byte[is.available()];
			is.read(data, 0, data.length);
			is.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * If get returns null for an unknown name, the ByteArrayInputStream constructor throws, and
	 * the catch leaves the result null.
	 */
	public InputStream getResourceAsStream(String s) {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(get(s));
		} catch (Exception e) {
		}
		return bais;
	}

	private Hashtable<String, Data> packs;

	private void load(byte[] temp) {
		// The header is parsed only once per instance; a non-null packs means it is already
		// indexed.
		if (packs != null)
			return;
		packs = new Hashtable<String, Data>();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(temp);
			DataInputStream dis = new DataInputStream(bais);
			// Entry count; a value of 2 means two name, offset and size records follow.
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				String s = readString(dis);
				Data data = new Data();
				data.offset = dis.readInt();
				data.size = dis.readInt();
				packs.put(s, data);
			}
			dis.close();
			bais.close();
		} catch (Exception e) {
		}
	}

	public byte[] get(String s) {
		try {
			Data data = packs.get(s);
			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						getResource());
				DataInputStream dis = new DataInputStream(bais);
				byte[] bss = new byte[data.size];
				// The offset counts from byte 0 of the resource, so it includes the header itself.
				dis.skip(data.offset);
				dis.read(bss, 0, data.size);
				dis.close();
				bais.close();
				return bss;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public File getFile() {
		return context.getCacheDir();
	}

	private String readString(DataInputStream dis) {
		String s = null;
		try {
			int size = dis.readInt();
			byte[] bs = new byte[size];
			dis.read(bs, 0, size);
			// Decodes the name with the platform default charset.
			s = new String(bs);
		} catch (Exception e) {
		}
		return s;
	}
}
