/*
 * Four project kinds as int constants, consecutive from 0 to 3.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface ProjectType {
    final int LIST = 0;
    final int DRAWING = 1;
    final int PANO = 2;
    final int PDF = 3;
}
