/*
 * Carries a project ID with the session ID; its getter is spelled getprojectId with a lowercase p,
 * and callers must use that exact name.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * プロジェクトデータの取得で使用するパラメータ
 */
public class GetProjectDataParameters extends AcmsParameters {
	
	/**
	 * プロジェクトID
	 */
	private long _projectId;
	
	public GetProjectDataParameters(String sid, long projectId){
		super(sid);
										   
		_projectId = projectId;
	}

	public long getprojectId(){
		return _projectId;
	}
}
