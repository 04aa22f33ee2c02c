/*
 * Keeps app-wide static folder-navigation state for the content list: the selected tab type, a
 * local folder hierarchy with its selected id and position, and a separate hierarchy used while
 * content or a folder is moved. Each accessor uses the move set when contentMoveFlg or
 * folderMoveFlg is true and lockFlg is false, and the local set otherwise. lockFolder freezes most
 * setters. createLockDto snapshots the local state into a LockDto, and unlockFolder restores it
 * and clears the lock.
 */
package jp.ralnovio.abook.abv.ui.common.vo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.SearchDivisionType;
import jp.ralnovio.abook.abv.bl.dto.LockDto;
import jp.ralnovio.abook.abv.ui.common.constant.ContentMyListType;
import jp.ralnovio.abook.abv.ui.common.dto.HierarchicalDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ContentMyList {
	private static ContentMyListType sLocalFolderListValue = ContentMyListType.MyLibrary;
    private static List<HierarchicalDto> sMoveFolder = new ArrayList<HierarchicalDto>();// move file
    private static List<HierarchicalDto> sLocalFolder = new ArrayList<HierarchicalDto>();
    //フォルダユーザの階層別に選択フォルダID、ポジションを保持する。
    private static int localFolderId = -1;
    private static int localFolderPosition = 0;
    /**
     * Static initializers run in textual order, so the move id and position start from the local
     * initial values, -1 and 0.
     */
    private static int folderMoveId = localFolderId; //move file or folder root
    private static int folderMovePosition = localFolderPosition;
    public static boolean contentMoveFlg = false; //move file
    public static boolean folderMoveFlg = false;//move folder
    public static boolean lockFlg = false;
    public static boolean searchFlg = false;
    public static SearchDivisionType searchDivisionType;
    public static String searchKeyword;
    public static int searchSelectItme;
    
	/**
	 * While locked the tab choice is ignored, so the type set before lockFolder stays in effect.
	 */
	public static void setMyList(ContentMyListType tabType) {
		if (!lockFlg)
			sLocalFolderListValue = tabType;
	}
	public static ContentMyListType getMyList() {
        // In move mode MyLibrary is reported whatever tab is stored, since the move hierarchy is
        // browsed as the library.
        if ((contentMoveFlg || folderMoveFlg)&& !lockFlg) {
           return ContentMyListType.MyLibrary;
        } else
           return sLocalFolderListValue;
	}
	public static int getFolderId() {
		if ((contentMoveFlg || folderMoveFlg)&& !lockFlg) {
		   return folderMoveId;
		} else if (!lockFlg)
		    return localFolderId;
		return localFolderId;
	}
	
	public static int getSelectedFolderId(){
		return localFolderId;                                    
	}
	public static List<HierarchicalDto> getSelectedFolderList(){
		return sLocalFolder;                                    
	}
	/**
	 * While locked the position reads as 0, though localFolderPosition itself is kept.
	 */
	public static int getSelectedFolderPosition() {
	    if (lockFlg)
	        return 0;
	    return localFolderPosition;
	}
	public static void lockFolder() {
		lockFlg = true;
	}
	/**
	 * Null or empty prevFolderList bytes leave the current local list as is; otherwise they are
	 * deserialized and copied in. The lock is cleared only at the end, so a read failure rethrows
	 * with lockFlg unchanged.
	 */
	public static void unlockFolder(LockDto dto) throws Exception {
		if (dto.prevFolderList != null && dto.prevFolderList.length > 0) { //list exist
			ByteArrayInputStream in = new ByteArrayInputStream(dto.prevFolderList);
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(in);
				ArrayList<HierarchicalDto> list = (ArrayList<HierarchicalDto>)ois.readObject();
				// Refilling in place keeps the same list object, so lists already handed out by
				// getSelectedFolderList see the restored entries.
				sLocalFolder.clear();
				sLocalFolder.addAll(list);

			} catch(Exception e) {
				throw e;
			} finally {
				if(ois != null){
					try{
						ois.close();
					} catch(Exception e) { }
				}
				try {
					in.close();
				} catch (Exception e) { }
			}
		}
		localFolderId = dto.folderId;
		localFolderPosition = dto.folderPosition;
		
		lockFlg = false;
    }
    
    public static List<HierarchicalDto> getFolderList() {
        if ((contentMoveFlg || folderMoveFlg)&& !lockFlg) {
            return sMoveFolder;
        } else if (!lockFlg)
            return sLocalFolder;
        return sLocalFolder;
    }
    
    /**
     * The given list is stored by reference, not copied; while locked the call does nothing.
     */
    public static void setFolderList(List<HierarchicalDto> folderList) {
        if ((contentMoveFlg || folderMoveFlg)&& !lockFlg) {
            sMoveFolder = folderList;
         } else if (!lockFlg)
             sLocalFolder = folderList;
    }
    
    public static int getFolderPosition() {
        if ((contentMoveFlg || folderMoveFlg) && !lockFlg) {
            return folderMovePosition;
        } else if (!lockFlg)
            return localFolderPosition;
        return localFolderPosition;
    }

    /**
     * The folder id is taken from the entry at that position, e.g. position 2 selects
     * get(2).getFolderId(); an empty local list falls back to root id -1.
     */
    public static void setFolderPosition(int folderPosition) {
        if ((contentMoveFlg || folderMoveFlg) && !lockFlg) {
            folderMovePosition = folderPosition;
            folderMoveId = sMoveFolder.get(folderPosition).getFolderId();
         } else if (!lockFlg) {
             localFolderPosition = folderPosition;
             if (sLocalFolder != null && sLocalFolder.size() > 0)    	 
                 localFolderId =  sLocalFolder.get(folderPosition).getFolderId();
        	 else
    	         localFolderId = -1;
        }
    }
    
    /**
     * The position comes from a scan of the active hierarchy; with duplicate ids the last match
     * wins, and with no match the old position stays. When locked only localFolderId changes.
     */
    public static void setFolderId(int folderId) { 
        //階層を保持するためfolderPositionも更新する
        if ((contentMoveFlg || folderMoveFlg) && !lockFlg) {
          folderMoveId = folderId;
          for(int i = 0;i < sMoveFolder.size(); i++){
        	 if(sMoveFolder.get(i).getFolderId() == folderId){
        		folderMovePosition = i;
        	 }
        	}
        } else if (!lockFlg){
          localFolderId = folderId;
          for(int i = 0;i <sLocalFolder.size(); i++){
    	    	 if(sLocalFolder.get(i).getFolderId() == folderId){
    	    		 localFolderPosition = i;
    	    	 }
    	    	}
        } else
      	    localFolderId = folderId; 
     }
    
    /**
     * Resets the active selection to root (-1, position 0); the move branch swaps in a new list,
     * the local branches clear in place, even when locked.
     */
    public static void setInitFolder() {
        if ((contentMoveFlg || folderMoveFlg) && !lockFlg) { 
            sMoveFolder = new ArrayList<HierarchicalDto>();
            folderMovePosition = 0;
            folderMoveId = -1;
             //show root folder
        } else if (!lockFlg){ 
          sLocalFolder.clear();
          localFolderPosition = 0;
          localFolderId = -1;
        } else {
            
      	    sLocalFolder.clear();
      	    localFolderPosition = 0;
      	    localFolderId = -1;
       }
    }
    
	/**
	 * Uses Java serialization, so the list entries must be Serializable; an empty list yields null
	 * bytes, which unlockFolder treats as nothing to restore.
	 */
	public static LockDto createLockDto() throws Exception {
	    LockDto dto = new LockDto();
	    
	    if (sLocalFolder != null && sLocalFolder.size() > 0) {
	
		    ObjectOutputStream oos = null;
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    try {
		    	oos = new ObjectOutputStream(baos);
		    	oos.writeObject(sLocalFolder);
			    dto.prevFolderList = baos.toByteArray();
			} catch(Exception e) {
				throw e;
			} finally {
			     if(oos != null){
			           try {oos.close();} catch(IOException e) {}
			    }
			    try {baos.close();} catch (Exception e) {}
			}
	    } else 
	    	dto.prevFolderList = null;
	    
	    dto.folderId = localFolderId;
	    dto.folderPosition = localFolderPosition;
	    dto.insertDate = DateTimeUtil.getCurrentSqlDate();
	    
	    return dto;
	}

	/**
	 * Empties the local hierarchy in place without touching the selected id or position.
	 */
	public static void initLocalFolderList() {
		sLocalFolder.clear();
	}
}
