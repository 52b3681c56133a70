/*
 * Holds one shared, lazily created store of puzzle strings keyed by type, along with the chosen
 * level id and a flag that records whether the import succeeded. importPuzzleData reads the hs.txt
 * asset, rewrites its separators and stores the result under the key "hs". getPuzzle later splits
 * that stored string to pick out a single puzzle. Data must be imported before getPuzzle is
 * called.
 */
package com.dravador.halfsudoku;

import android.content.Context;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Scanner;

public class PuzzleHolder {

	int chosenLevelId = 0;
	boolean hasImportedPuzzle = false;
	
	Hashtable<String, String> puzzleDict = new Hashtable<String, String>();
	
	public boolean isHasImportedPuzzle() {
		return hasImportedPuzzle;
	}

	public void setHasImportedPuzzle(boolean hasImportedPuzzle) {
		this.hasImportedPuzzle = hasImportedPuzzle;
	}
	
	public int getChosenLevelId() {
		return chosenLevelId;
	}

	public void setChosenLevelId(int chosenLevelId) {
		this.chosenLevelId = chosenLevelId;
	}

	private static PuzzleHolder puzzleHolder;
	private PuzzleHolder(){}
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public synchronized static PuzzleHolder getPuzzleHolder(){
		if(puzzleHolder==null){
			puzzleHolder = new PuzzleHolder();
		}
		return puzzleHolder;
	}
	
	public void importPuzzleData(Context ctx){
		// hs.txt holds difficulty groups separated by '|', one "question,answer" puzzle a line.
		try {
			// The "\A" delimiter makes next() return the whole stream as one token.
			Scanner scanner = new Scanner(ctx.getAssets().open("hs.txt")).useDelimiter("\\A");
			String puzzleFile = scanner.next().trim();
			scanner.close();
			// Example: "a,b\nc,d | e,f" becomes "a,b;c,d$e,f". The bar pass runs first so that
			// whitespace around bars is absorbed into '$' rather than turned into ';'.
			importPuzzle("hs", puzzleFile.replaceAll("\\s*\\|\\s*", "\\$").replaceAll("\\s+", ";"));
			// Reached only if the asset opened without an IOException.
			setHasImportedPuzzle(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int totalPuzzleNumber(){
		// Counts keys (puzzle types), not individual puzzles.
		return puzzleDict.size();
	}
	
	public void importPuzzle(String puzzleType, String puzzleStr){
		// Replaces any string already stored for the same type.
		puzzleDict.put(puzzleType, puzzleStr);
	}
	
	/* puzzle string: difficulty groups separated by '$', puzzles within a group by ';' */
	public String getPuzzle(int level_id, int diff, String type){
		// Throws if the type was never imported, or if diff or level_id is out of range for the
		// split arrays.
		String[] groupPuzzles = puzzleDict.get(type).split("\\$");
		System.out.println("groupPuzzle count = " + groupPuzzles.length);
		String[] items = groupPuzzles[diff].split(";");
		System.out.println("items count = " + items.length);
		return items[level_id];		
	}
}
