/*
 * Android activity that hosts the NesView and picks which packed game image it runs. onStart
 * builds a Resource index over the raw resource res. onResume and the game-list dialog fetch a
 * game's bytes by its path in nes_Id and pass them to nes.start. Pause, stop and destroy each call
 * the static NesView.stop. The picked index is shared by the dialog and onResume, so a resumed
 * activity restarts the last chosen game.
 */
package com.fenvonix.NesEmulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fenvonix.nes.NesView;

import java.io.InputStream;

public class NesEmulator extends Activity {

	NesView nes;
	Resource res;
	/**
	 * Index into nes_Id, written by the game dialog and read by onResume; it starts at 0.
	 */
	int picked;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nes = new NesView(this.getApplication(), this);
		setContentView(nes);
		nes.setFocusable(true);
	}

	public void onStart() {
		super.onStart();
		// Built here because the lifecycle runs onStart before onResume, which needs res; each
		// start re-reads and re-indexes the whole raw resource.
		res = new Resource(this, R.raw.res);
	}

	public void onResume() {
		super.onResume();
		// Resumes with the game last picked from the list, the first one until a pick.
		nes.start(res.get(nes_Id[picked]));
		nes.setFocusable(true);
	}

	public void onPause() {
		super.onPause();
		NesView.stop();
	}

	public void onStop() {
		super.onStop();
		NesView.stop();
	}

	public void onDestroy() {
		super.onDestroy();
		NesView.stop();
	}

	/**
	 * Menu item ids, matched against getItemId in onOptionsItemSelected.
	 */
	public static final int SELECT_GAME = 0;
	public static final int HELP = 1;
	public static final int ABOUT = 2;
	public static final int EXIT = 3;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// onPrepareOptionsMenu runs each time the menu opens, so without clearing, the four items
		// would be added again on every opening.
		menu.clear();
		menu.add(0, SELECT_GAME, 0, "Game");
		menu.add(0, HELP, 0, "Help");
		menu.add(0, ABOUT, 0, "About");
		menu.add(0, EXIT, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case SELECT_GAME:
			showDialog(DIALOG_GAME_LIST);
			break;
		case HELP:
			showDialog(DIALOG_HELP);
			break;
		case ABOUT:
			showDialog(DIALOG_ABOUT);
			break;
		case EXIT:
			finish();
			break;
		default:
			break;
		}
		// The superclass result is returned even for handled items, including after finish.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dialog ids for showDialog, resolved in onCreateDialog; they share values with the menu ids
	 * but form a separate set.
	 */
	private static final int DIALOG_GAME_LIST = 0;
	private static final int DIALOG_HELP = 1;
	private static final int DIALOG_ABOUT = 2;

	/**
	 * Display names, parallel to nes_Id: the dialog shows this array and uses the clicked position
	 * to index nes_Id, so both must keep the same length and order.
	 */
	String nes_Names[] = new String[] { "Super Mario", "Contra",
			"Circus Charlie", "Bomber Man", "Pac Man", "Muscle", "B-Wings",
			"Battle City", "Ice Clmber", "Antarctic Adventure", "Golf",
			"Lode Runner", "Binary.Land", "Donkey Kong" };

	String nes_Id[] = new String[] { "/super_mario", "/contra",
			"/circus_charlie", "/bomber_man", "/pac_man", "/muscle",
			"/b_wings", "/battle_city", "/ice_clmber", "/antarctic_adventure",
			"/golf", "/lode_runner", "/binary_land", "/donkey_kong" };

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_GAME_LIST) {
			return new AlertDialog.Builder(this)
					.setTitle("Games")
					.setItems(nes_Names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							NesEmulator.this.setTitle(nes_Names[which]);
							// Storing which in picked lets onResume restart this game; for
							// example, which = 2 selects "/circus_charlie".
							nes.start(res.get(nes_Id[picked = which]));
						}
					}).create();
		} else if (id == DIALOG_HELP) {
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle("Help")
					.setMessage(
							"Opertaion:\nplease use the keybord\nW=UP\nS=DOWN\nA=LEFT\nD=RIGHT\nENTER=START\nSPACE=SELECT\nENTER=START\nK=B1\nL=A1\nM=B2\n,=A2\n\n\n\n")
					.create();
		} else if (id == DIALOG_ABOUT) {
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.logo)
					.setTitle("About")
					.setMessage(
							"Developer:\nAlex Dorn\n\nThis is a Demo Version,I will add sound,save,load,snapshot in next version!")
					.create();
		}
		// Ids other than the three dialog ids produce no dialog.
		return null;
	}

	/**
	 * Sizes the array by available() and fills it with one read; any exception while opening or
	 * reading yields null.
	 */
	public byte[] getResource(int id) {
		try {
			InputStream is = getResources().openRawResource(id);
			byte[] data = new byte[is.available()];
			is.read(data, 0, data.length);
			is.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
