/*
 * Parses the "hotspot" array of a task descriptor into ProjectTaskDto objects once, in the
 * constructor, and keeps them in a list shared by the other methods. getPageTasks filters that
 * list by page, and setTaskPosition copies new PDF coordinates onto a stored entry matched by
 * taskKey. The lists returned by getPageTasks hold the same DTO objects, so a position set
 * afterwards is visible through them.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json.content;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class TaskHotspotJSON extends AbstractJSON {

	private List<ProjectTaskDto> listTaskHotspot;
	
	
	public static final String HOTSPOT	= "hotspot";
	/**
	 * The JSON's sceneId is stored as the DTO's pageNum, which getPageTasks compares against.
	 */
	public static final String PAGE_NUM	= "sceneId";
	public static final String SEQ_ID	= "seqId";
	public static final String TASK_KEY	= "taskKey";
	public static final String TASK_CODE	= "taskCode";
	public static final String VIEW_X		= "x";
	public static final String VIEW_Y		= "y";
	
    
	public TaskHotspotJSON(String data) {
		super(data);
		// The "hotspot" array is read directly, so a descriptor without it fails here rather than
		// yielding an empty list.
		JSONArray array = root.getJSONArray(HOTSPOT);
		
		this.listTaskHotspot = new ArrayList<ProjectTaskDto>();
		
		for (int i = 0; i < array.length(); i++) {
			// Any exception while reading one entry, such as a missing key, drops only that entry,
			// and parsing goes on with the next.
			try {
				JSONObject json = array.getJSONObject(i);
				ProjectTaskDto dtoTaskHotspot = new ProjectTaskDto();
				dtoTaskHotspot.pageNum	= json.getInt(PAGE_NUM);
				dtoTaskHotspot.seqId  	= json.getInt(SEQ_ID);
				dtoTaskHotspot.taskKey	= json.getString(TASK_KEY);
				dtoTaskHotspot.taskCode	= json.getString(TASK_CODE);
				dtoTaskHotspot.pdfX		= (float) json.getDouble(VIEW_X);
				dtoTaskHotspot.pdfY		= (float) json.getDouble(VIEW_Y);
				
				this.listTaskHotspot.add(dtoTaskHotspot);
			} catch (Exception e) {
				
			}
		}
	}
	
	public List<ProjectTaskDto> getPageTasks(int page) {
		
		List<ProjectTaskDto> pageTask = new ArrayList<ProjectTaskDto>();
		
		// sqlite page number는 1 부터 시작
		page += 1;
		for (ProjectTaskDto dtoTaskHotspot : this.listTaskHotspot) {
			if (dtoTaskHotspot.pageNum == page) {
				pageTask.add(dtoTaskHotspot);
			}
		}
		
		return pageTask;
    }
	
	public void setTaskPosition(ProjectTaskDto projectTaskDto) {
		
		// Only the first entry with an equal taskKey is updated; if none matches, the list is left
		// unchanged.
		for (ProjectTaskDto dtoTaskHotspot : this.listTaskHotspot) {
			if (dtoTaskHotspot.taskKey.equals(projectTaskDto.taskKey)) {
				dtoTaskHotspot.pdfX = projectTaskDto.pdfX;
				dtoTaskHotspot.pdfY = projectTaskDto.pdfY;
				break;
			}
		}
		
	}
	
	
}
