/*
 * Holds where one page of a search answer sits: which page it is, how large pages are, and how
 * many results match overall.
 */
package es.lornelio.api;

/**
 * Paging block of a search answer.
 */
public class SonarQubePaging {

	private int pageIndex;
	private int pageSize;
	/**
	 * Total across all pages, not the count on this page; all three fields read 0 until set.
	 */
	private int total;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(final int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(final int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(final int total) {
		this.total = total;
	}
}
