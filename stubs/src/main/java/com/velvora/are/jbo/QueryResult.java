/*
 * Stand-in for the vendor runtime's query result: the objects of one page of a query and the
 * number of rows the whole query has (getTotalCount, paging ignored). Limit sets the page:
 * first row (0-based) and maximum number of rows (0 = no limit); its mode 2 asks for the count
 * only (the list stays empty), other modes for the rows and the count.
 */
package com.velvora.are.jbo;

import java.util.ArrayList;

public class QueryResult extends ArrayList<BizObject> {

	private static final long serialVersionUID = 1L;

	private int totalCount;

	public static class Limit {

		public static final int COUNT_ONLY = 2;

		private final int mode;
		private final int firstResult;
		private final int maxResults;

		/** All rows. */
		public Limit() {
			this(1, 0, 0);
		}

		public Limit(int mode, int firstResult, int maxResults) {
			this.mode = mode;
			this.firstResult = firstResult;
			this.maxResults = maxResults;
		}

		public int getMode() {
			return mode;
		}

		public int getFirstResult() {
			return firstResult;
		}

		public int getMaxResults() {
			return maxResults;
		}
	}

	/** The default limit: all rows. */
	public static Limit limit() {
		return new Limit();
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
