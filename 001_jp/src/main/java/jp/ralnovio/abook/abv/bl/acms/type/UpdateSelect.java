package jp.ralnovio.abook.abv.bl.acms.type;

/**
 * Three consecutive int constants starting at 0.
 */
public interface UpdateSelect {
    final int SELECT = 0;
    final int OPEN = 1;
    final int UPDATE = 2;
}
