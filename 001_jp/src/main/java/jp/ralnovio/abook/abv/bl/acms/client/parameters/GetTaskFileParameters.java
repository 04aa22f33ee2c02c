/*
 * Identifies a task file by task ID and type; the report info ID is set only by the four-argument
 * constructor and otherwise stays null.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * タスクのファイル取得処理で使うパラメータ
 */
public class GetTaskFileParameters extends AcmsParameters {
	
	/**
	 * タスクID
	 */
	private Long _taskId;
	
	/**
	 * タイプ
	 */
	private Integer _type;
	
	/**
	 * タスク報告情報ID
	 */
	private Integer _taskReportInfoId;
	
	public GetTaskFileParameters(String sid, long taskId, Integer type){
		super(sid);
		
		_taskId = taskId;
		_type = type;
	}
	
	public GetTaskFileParameters(String sid, long taskId, Integer type,int taskReportInfoId){
		super(sid);
		
		_taskId = taskId;
		_type = type;
		_taskReportInfoId = taskReportInfoId;
	}

	/**
	 * Both constructors take a primitive long for the task ID, so the boxed field is never null
	 * when it is unboxed here.
	 */
	public long getTaskId(){
		return _taskId;
	}
	
	public Integer getType(){
		return _type;
	}

	public Integer getTaskReportInfoId() {
		return _taskReportInfoId;
	}
}
