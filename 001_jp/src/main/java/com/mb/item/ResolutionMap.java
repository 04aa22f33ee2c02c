/*
 * Maps resolution names to frame sizes and media-engine indexes. RESOLTION_SIZE_MAPPER holds the
 * pixel width and height, and each RESOLTION_TYPE_MAPPER constant resolves its name in its
 * constructor to one size constant and one index. Callers can thus go from a name to dimensions,
 * to an engine index, or to a check against a camera size.
 */
package com.mb.item;

import android.hardware.Camera;

public class ResolutionMap {

	public enum RESOLTION_SIZE_MAPPER {
		QCIF(176, 144), QVGA(320, 240), CIF(352, 288), VGA(640, 480), P720(1280, 720);

		int width;
		int height;

		RESOLTION_SIZE_MAPPER(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidht() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	public enum RESOLTION_TYPE_MAPPER {
		QCIF("qcif"), QVGA("qvga"), CIF("cif"), VGA("vga"), P720("720p");

		private String resoltionName;
		private int index;
		RESOLTION_SIZE_MAPPER sizeEnum;

		RESOLTION_TYPE_MAPPER(String name) {
			this.resoltionName = name;
			mapping(name);
		}

		/**
		 * Linear search by exact, case-sensitive name; an unknown key returns null, e.g. "VGA"
		 * gives null while "vga" gives VGA.
		 */
		public static final RESOLTION_TYPE_MAPPER getValue(String key) {

			RESOLTION_TYPE_MAPPER[] type = RESOLTION_TYPE_MAPPER.values();
			for (int i = 0; i < type.length; i++) {
				if (type[i].getName().equals(key))
					return type[i];
			}
			return null;
		}

		public String getName() {
			return resoltionName;
		}

		public int getWidth() {
			return sizeEnum.getWidht();
		}

		public int getHeight() {
			return sizeEnum.getHeight();
		}
		
		public RESOLTION_SIZE_MAPPER getResoltuion(){
			return sizeEnum;
		}

		public int getMediaEngineIndex() {
			return index;
		}
		
		public boolean isSupportedSize(Camera.Size size){
			return (getWidth()== size.width&& getHeight()==size.height);
		}

		/**
		 * Runs from the enum constructor; each declared name matches one branch, e.g. "720p" sets
		 * index 6 and P720, 1280x720.
		 */
		private void mapping(String name) {
			if ("qcif".contentEquals(name)) {
				index = 0;
				sizeEnum = RESOLTION_SIZE_MAPPER.QCIF;
			} else if ("qvga".contentEquals(name)) {
				index = 1;
				sizeEnum = RESOLTION_SIZE_MAPPER.QVGA;
			} else if ("cif".contentEquals(name)) {
				index = 2;
				sizeEnum = RESOLTION_SIZE_MAPPER.CIF;
			} else if ("vga".contentEquals(name)) {
				index = 3;
				sizeEnum = RESOLTION_SIZE_MAPPER.VGA;
			} else if ("720p".contentEquals(name)) {
				index = 6;
				sizeEnum = RESOLTION_SIZE_MAPPER.P720;
			}
		}
	}
}
