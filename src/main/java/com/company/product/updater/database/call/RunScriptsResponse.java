/*
 * Result of a script run, carrying an optional count of update changesets that ran.
 */
package com.company.product.updater.database.call;

public class RunScriptsResponse {
	
	private Integer updateChangesetRunCount;
	
	
	public RunScriptsResponse setUpdateChangesetRunCount(Integer updateChangesetRunCount) {
		this.updateChangesetRunCount = updateChangesetRunCount;
		return this;
	}
	
	public Integer getUpdateChangesetRunCount() {
		return updateChangesetRunCount;
	}
	
	
	public boolean hasUpdatedChangesets() {
		// A null count (never set) and zero both report no updates; only a positive count returns
		// true.
		return updateChangesetRunCount != null && updateChangesetRunCount > 0;
	}
	

}
