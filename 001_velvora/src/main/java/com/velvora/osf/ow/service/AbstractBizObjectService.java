/*
 * Wraps the business-object manager for one object class, named once at construction, with
 * lookups, queries, saves and bulk updates. Each write method wraps the caller's transaction,
 * which may be null, in a ServiceTransaction, works through a manager or query joined to it, and
 * commits. On any exception it logs at debug level, rolls back and rethrows as JBOException. Read
 * methods use a manager from createBizObjectManager() that is not bound to a transaction.
 * Subclasses can override either manager factory to send calls to another class, and each
 * single-argument overload passes null to the transactional version.
 */
package com.velvora.osf.ow.service;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectKey;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.Element;
import com.velvora.osf.innerservice.ServiceTransaction;

import java.util.List;

/**
 * 业务对象服务基类
 */
public abstract class AbstractBizObjectService{
	/**
	 * Class name that both manager factories hand to JBOFactory; it is set only by the constructor
	 * and never reassigned here.
	 */
	private String bizObjectClass=null;
	protected AbstractBizObjectService(String mainClass){
		bizObjectClass=mainClass;
	}
	
	/**
	 * 创建事务
	 * @param transaction 外部已经创建的事务
	 * @return 
	 * @throws JBOException
	 */
	protected final ServiceTransaction createTransaction(JBOTransaction transaction) throws JBOException{
		// Final, so every write path builds its transaction the same way; the argument is null
		// whenever a caller uses one of the overloads without a transaction.
		return new ServiceTransaction(transaction);
	}
	
	/**
	 * 创建业务对象管理器
	 * 可复写实现业务逻辑跳转
	 * @return
	 * @throws JBOException
	 */
	protected BizObjectManager createBizObjectManager() throws JBOException{
		// Unbound manager used by the read and lookup methods, so their reads are not tied to a
		// caller's transaction.
		return JBOFactory.getBizObjectManager(getBizObjectClass());
	}
	
	/**
	 * 创建关联事务的业务对象管理器
	 * 可复写实现业务逻辑跳转
	 * @return
	 * @throws JBOException
	 */
	public BizObjectManager createBizObjectManager(JBOTransaction tx) throws JBOException{
		return JBOFactory.getBizObjectManager(tx,getBizObjectClass());
	}
	
	/**
	 * 在事务中保存业务对象，出错时回滚。
	 * 子类可以复写该方法，进行更加详细的实现。
	 * @param bizobject 执行保存操作的业务对象
	 * @param transaction 事务
	 * @throws JBOException
	 */
	public void saveObject(BizObject bizobject,JBOTransaction transaction) throws JBOException{
		// A null object is ignored: no transaction is created and nothing is committed.
		if(bizobject==null){
			return ;
		}
		ServiceTransaction tx=null;
		try{
			tx=createTransaction(transaction);
			// The manager comes from tx, so the save runs inside the transaction that is committed
			// on the next line.
			createBizObjectManager(tx).saveObject(bizobject);
			tx.commit();
		}catch(Exception ex){
			ARE.getLog(this.getClass()).debug(ex);
			// A non-JBO exception is rewrapped with only its message, so callers always receive a
			// JBOException; the full cause is logged only at debug level.
			JBOException e=ex instanceof JBOException?(JBOException)ex:new JBOException(ex.getMessage());
			// tx is still null only when createTransaction itself failed, and then there is
			// nothing to roll back.
			if(tx!=null)tx.rollback(ex);
			throw e;
		}
	}
	
	/**
	 * 保存业务对象
	 * @param bizobject
	 * @throws JBOException
	 */
	public void saveObject(BizObject bizobject) throws JBOException{
		saveObject(bizobject,null);
	}
	
	/**
	 * 保存业务对象
	 * @param bizobjects
	 * @param transaction
	 * @throws JBOException
	 */
	public void saveObjects(List<BizObject> bizobjects,JBOTransaction transaction) throws JBOException{
		// A null or empty list returns before any transaction is created.
		if(bizobjects==null||bizobjects.size()==0)return ;
		ServiceTransaction tx=null;
		try{
			tx=createTransaction(transaction);
			// One manager serves the whole batch, and the single commit after the loop means a
			// failure on any item skips the commit and rolls back the whole transaction.
			BizObjectManager bizObjectManager=createBizObjectManager(tx);
			for(BizObject bizObject:bizobjects){
				bizObjectManager.saveObject(bizObject);
			}
			tx.commit();
		}catch(Exception ex){
			ARE.getLog(this.getClass()).debug(ex);
			JBOException e=ex instanceof JBOException?(JBOException)ex:new JBOException(ex.getMessage());
			if(tx!=null)tx.rollback(ex);
			throw e;
		}
	}
	
	public void saveObjects(List<BizObject> bizobjects) throws JBOException{
		saveObjects(bizobjects,null);
	}
	
	/**
	 * 根据传入对象关键字元素数组获取业务对象
	 * @param keyParam
	 * @param autoCreate 对象不存在时，是否创建新对象
	 * @return
	 * @throws JBOException
	 */
	public BizObject getObject(Element[] keyParam,boolean autoCreate) throws JBOException{
		BizObjectManager bizObjectManager=createBizObjectManager();
		BizObjectKey key=bizObjectManager.getKey();
		// Each element writes its name and value into the key; a null array fails here with a
		// NullPointerException.
		for(Element element:keyParam){
			key.setAttributeValue(element.getName(), element.getValue());
		}
		BizObject o=bizObjectManager.getObject(key);
		// With autoCreate, a missing record yields a fresh unsaved object, and the key values from
		// keyParam are not copied into it.
		if(o==null&&autoCreate)o=bizObjectManager.newObject();
		return o;
	}
	
	public BizObject getObject(Element[] keyParam) throws JBOException{
		return getObject(keyParam,false);
	}
	
	/**
	 * 根据传入对象关键字获取业务对象
	 * @param keyParam
	 * @param autoCreate 对象不存在时，是否创建新对象
	 * @return
	 * @throws JBOException
	 */
	public BizObject getObject(Object keyParam,boolean autoCreate) throws JBOException{
		BizObjectManager bizObjectManager=createBizObjectManager();
		// keyParam is passed straight to the manager, which decides how to read it as a key.
		BizObject o=bizObjectManager.getObject(keyParam);
		if(o==null&&autoCreate)o=bizObjectManager.newObject();
		return o;
	}
	
	/**
	 * 根据传入对象关键字获取业务对象
	 * @param keyParam
	 * @return
	 * @throws JBOException
	 */
	public BizObject getObject(Object keyParam) throws JBOException{
		return getObject(keyParam,false);
	}
	
	/**
	 * 创建新对象
	 * @return
	 * @throws JBOException
	 */
	public BizObject newObject() throws JBOException{
		BizObjectManager bizObjectManager=createBizObjectManager();
		return bizObjectManager.newObject();
	}

	/**
	 * 根据参数查询业务对象，对应 SELECT-WHERE 语句
	 * @param queryString
	 * @param parameter
	 * @param forUpdate 获取的对象是否用于修改。
	 * @return
	 * @throws JBOException
	 */
	public List<BizObject> findObjects(String queryString,DataElement[] parameter,boolean forUpdate) throws JBOException{
		BizObjectManager bizObjectManager=createBizObjectManager();
		return executeQuery(bizObjectManager.createQuery(queryString),parameter,forUpdate);
	}
	
	/**
	 * 根据参数执行命名查询获取业务对象
	 * @param queryName
	 * @param parameter
	 * @param forUpdate
	 * @return
	 * @throws JBOException
	 */
	public List<BizObject> findObjectsByNamedQuery(String queryName,DataElement[] parameter,boolean forUpdate) throws JBOException{
		BizObjectManager bizObjectManager=createBizObjectManager();
		return executeQuery(bizObjectManager.createNamedQuery(queryName),parameter,forUpdate);
	}
	
	/**
	 * 设置参数，并获取查询结果
	 * @param findQuery
	 * @param parameter
	 * @param forUpdate 获取的对象是否用于修改
	 * @return
	 * @throws JBOException
	 */
	private List<BizObject> executeQuery(BizObjectQuery findQuery,DataElement[] parameter,boolean forUpdate) throws JBOException{
		// A null parameter array runs the query without binding anything.
		if(parameter!=null){
			for(DataElement element:parameter) findQuery.setParameter(element);
		}
		return findQuery.getResultList(forUpdate);
	}
	
	/**
	 * 在事务中执行批量修改，出错时回滚。
	 * 子类可以复写该方法，进行更加详细的实现。
	 * @param updateQuery 更新查询
	 * @param transaction 事务
	 * @throws JBOException
	 */
	public int updateObjects(BizObjectQuery updateQuery,JBOTransaction transaction) throws JBOException{
		ServiceTransaction tx=null;
		int ret=0;
		try{
			tx=createTransaction(transaction);
			// The query was built outside this class, so it must be joined to tx explicitly; saves
			// get this binding through the tx-bound manager instead.
			tx.join(updateQuery);
			ret=updateQuery.executeUpdate();
			tx.commit();
			// Returns the count from executeUpdate only after the commit succeeds.
			return ret;
		}catch(Exception ex){
			ARE.getLog(this.getClass()).debug(ex);
			JBOException e=ex instanceof JBOException?(JBOException)ex:new JBOException(ex.getMessage());
			if(tx!=null)tx.rollback(ex);
			throw e;
		}
	}
	
	/**
	 * 批量修改
	 * @param updateQuery 更新查询
	 * @throws JBOException
	 */
	public int updateObjects(BizObjectQuery updateQuery) throws JBOException{
		return updateObjects(updateQuery,null);
	}

	public String getBizObjectClass() {
		return bizObjectClass;
	}
}
