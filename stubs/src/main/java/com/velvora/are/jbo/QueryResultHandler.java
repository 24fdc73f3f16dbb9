/*
 * Stand-in for the vendor runtime's row callback: BizObjectQuery.forEach hands it each object
 * as the rows are read.
 */
package com.velvora.are.jbo;

public interface QueryResultHandler {

	void handlObject(BizObject bizObject) throws JBOException;
}
