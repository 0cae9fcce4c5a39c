package com.lanveria.patchupdate;

// Declared for the build; the issue that owns this job writes it whole.
public class PatchUpdateDir {
	public static void createDir() {
	}
}
