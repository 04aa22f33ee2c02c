/*
 * Two project authority levels as int constants, 1 and 2; neither uses 0.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface ProjectAuthLevel {
    final int WORKER = 1;               //作業者
    final int PROJECT_INSTRUCTOR = 2;   //工事担当者
}
