/*
 * Wraps a JBOTransaction so that code handed an outer transaction cannot end it. With a null
 * argument it creates and owns its own transaction, and commit and rollback pass straight through.
 * With a supplied transaction it acts as a delegate: commit only logs, and rollback throws a
 * JBOException to notify the owner. Connection lookup and join always go to the underlying
 * transaction.
 */
package com.velvora.osf.innerservice;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.ShareTransaction;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.sql.Connection;

/**
 * 服务事务。<br/>
 * 如果ServiceTransaction的构造函数参数为null，则，调用ServiceTransaction的commit()
 * 和rollback()方法会影响到底层的事务对象的事务提交和放弃。<br/>
 * 如果构造函数提供的是一个JBOTransaction事务对象，那么，ServiceTransaction不会影响其事务状态，<br/>
 * 只是ServiceTransaction底层事务使用的是外部提供的JBOTransaction事务，这些事务对象的commit和
 * rollback不执行有效的行为。只有外部提供这个事务对象的上下文者才能提交事务和关闭事务。
 *
 */
public class ServiceTransaction implements JBOTransaction{

	/**
	 * 底层事务对象，可以是外部模块提供的事务。
	 */
	private JBOTransaction transaction = null;
	
	/**
	 * ServiceTransaction底层是否托管JBOTransaction的事务
	 */
	private boolean delegate = false;

	public ServiceTransaction() throws JBOException {
		this(null);
	}
	
	/**
	 * 本构造函数为给其他模块使用了，不建议在OSF的服务类方法中使用。
	 * @param tx 外层调用事务。
	 * @throws JBOException 创建事务异常。
	 */
	public ServiceTransaction(JBOTransaction tx) throws JBOException{
		if(tx == null){//外部没有提供事务怎需要构建事务
			delegate = false;//不托管，自行创建事务
			transaction = JBOFactory.createJBOTransaction();
		}else{
			delegate = true;//托管JBOTransaction事务
			transaction = tx;
		}
	}
	
	public boolean isDelegate(){
		return delegate;
	}
	
	public Connection getConnection(ShareTransaction sharetransaction) throws JBOException {
		return transaction.getConnection(sharetransaction);
	}

	/**
	 * 提交事务，如果ServiceTransaction是托管外部事务，本方法不提交，只记录日志。
	 */
	@Override
	public void commit() throws JBOException {
		// A delegate skips the commit so that only the outer context that supplied the transaction
		// commits the shared work.
		if(isDelegate())
			ARE.getLog(this.getClass()).trace("Commit delegated");
		else
			transaction.commit();
	}

	/**
	 * 放弃事务，如果ServiceTransaction是托管外部事务，抛出JBOException。<br/>
	 * 在托管事务外部上下文中捕获这个JBOException。
	 */
	@Override
	public void rollback() throws JBOException {
		if(isDelegate()){
			ARE.getLog(this.getClass()).debug("rollback delegated");
			// Throwing here, instead of rolling back, carries the failure up to the context that
			// owns the transaction, which must catch it and roll back itself.
			throw new JBOException("Delagete Exception , this exception to notify deletage transaction.");
		}else
			transaction.rollback();
	}
	
	public void rollback(Exception ex) throws JBOException {
		if(isDelegate()){
			ARE.getLog(this.getClass()).debug("rollback delegated",ex);
			// Passes a JBOException through unchanged and wraps any other exception with code
			// 1301. The owned case ignores ex and just rolls back.
			throw ex instanceof JBOException?(JBOException)ex:new JBOException(1301,ex);
		}else
			transaction.rollback();
	}

	@Override
	public void join(ShareTransaction sharetransaction) throws JBOException {
		transaction.join(sharetransaction);
	}

	public OperationContext getOperationContext() {
		// Reads from OperationContext.getContext(), not from the wrapped transaction.
		return OperationContext.getContext().get();
	}
}
