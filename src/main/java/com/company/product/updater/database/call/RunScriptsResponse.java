/*
 * Reports how many update changesets a script run applied; an unset (null) count or a count of
 * zero both make hasUpdatedChangesets false.
 */
package com.company.product.updater.database.call;

public class RunScriptsResponse {
	
	private Integer updateChangesetRunCount;
	
	public RunScriptsResponse setUpdateChangesetRunCount(Integer updateChangesetRunCount) {
		this.updateChangesetRunCount = updateChangesetRunCount;
		return this;
	}
	
	/** True when the run applied at least one update changeset. */
	public boolean hasUpdatedChangesets() {
		return updateChangesetRunCount != null && updateChangesetRunCount > 0;
	}

}
