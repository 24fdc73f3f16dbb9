package com.velvora.osf.innerservice;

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
import com.velvora.are.lang.ElementSet;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonEncoder;

import java.util.List;

/**
 * <p>
 * 本业务对象操作服务类适用于单个业务对象Create和Update操作。一般能用JBO直接配置
 * 表达出来的，用于开发一个业务对象的基础模块，就使用这个模块操作以达到快速开发和
 * 减少代码的目的。
 */
public class GenericJBOAccessService{
	
	/**
	 * 创建一个业务对象，本方法只在服务端使用，客户端使用本方法时，这个对象就编程一个buffer对象，
	 * 没有用。<br/>
	 * 本方法不进行业务对象持久化处理。
	 * @param bizObjectClass 要创建对对象的类型名。
	 * @return BizObject 创建的业务对象。
	 * @throws JBOException 创建过程发出的异常。
	 */
	public BizObject create(String bizObjectClass)throws JBOException{
		// No transaction is involved and nothing is saved.
		return getManager(bizObjectClass).newObject();
	}

	/**
	 * 创建一个业务对象，并执行持久化处理。<br/>
	 * 本方法只在服务端使用，客户端使用本方法时，这个对象就编程一个buffer对象，没有用。
	 * @param bizObjectClass 要创建对对象的类型名。
	 * @param trans 要使用的事务对象。
	 * @return BizObject 创建的业务对象。
	 * @throws JBOException 创建过程发出的异常。
	 */
	public BizObject createAndSave(String bizObjectClass,JBOTransaction trans)throws JBOException{
		// The given transaction is wrapped in a ServiceTransaction. With a caller's transaction,
		// commit only logs, and rollback throws its own JBOException in place of ex. With null,
		// the wrapper owns a new transaction and both calls act on it.
		BizObjectManager manager = getManager(bizObjectClass,trans);
		BizObject bo = manager.newObject();
		try{
			manager.saveObject(bo);
			manager.getTransaction().commit();
			return bo;
		}catch(JBOException ex){
			ARE.getLog(this.getClass()).debug(ex);
			manager.getTransaction().rollback();
			throw ex;
		}
	}

	/**
	 * 指定主键获取任意类型业务对象，<br/>
	 * 提供的参数中需要包含主键信息，才能正常获取，否则返回异常。
	 * @param bizObjectClass 要创建对对象的类型名。
	 * @param key 主键参数(使用like 'v1,v2')，参数中的元素名称要和业务对象主键域名称完全一致。
	 * @return BizObject 创建的业务对象。
	 * @throws JBOException 创建过程发出的异常。
	 */
	public BizObject get(String bizObjectClass,ElementSet<? extends Element> key)throws JBOException {
		BizObjectManager manager = getManager(bizObjectClass);
		// Values go into a clone, leaving the manager's own key untouched.
		BizObjectKey k = manager.getKey().clone();
		setKeyParameter(k,key);
		// This read runs without a transaction.
		return manager.getObject(k);
	}
	
	/*** 删除指定对象,提供的参数中也正好包含这个主键信息，才能正常获取，否则返回异常。
	 * @param bizObjectClass 要创建对对象的类型名。
	 * @param key 主键参数(使用like '{v1,v2}')，参数中的元素名称要和业务对象主键域名称完全一致。
	 * @return int 删除成功返回1。
	 * @throws JBOException 删除过程发出的异常。
	 */
	public int delete(String bizObjectClass,ElementSet<? extends Element> key,JBOTransaction transaction)throws JBOException{
		BizObjectManager manager = getManager(bizObjectClass,transaction);
		BizObjectKey k = manager.getKey().clone();
		setKeyParameter(k, key);
		try{
			manager.deleteObject(k);
			manager.getTransaction().commit();
			// The result is 1 whenever deleteObject does not throw. Whether a row existed is not
			// checked.
			return 1;
		}catch(JBOException ex){
			ARE.getLog(this.getClass()).debug(ex);
			manager.getTransaction().rollback();
			throw ex;
		}
	}

	/* 从参数中根据键域名找到参数元素，然后复制到键域上 */
	private void setKeyParameter(BizObjectKey key,ElementSet<? extends Element> param)throws JBOException{
		// Null or empty parameters are rejected before any key value is set.
		if(param == null || param.size() < 1)
			throw new JBOException("主键参数为空！");
		
		// With a single key field, the first element is used whatever its name: key ID with
		// parameters {code:"7"} gives ID = "7". With a composite key, every field must appear by
		// name, and extra elements are ignored.
		if(key.getAttributeNumber() == 1){//单一主键，直接按序设置参数
			key.setAttributeValue(0, param.getElement(0).getValue());
		}else{//组合键，需要根据名称从参数中获取并设置
			for(int i = 0;i < key.getAttributeNumber();i++){
				DataElement ke = key.getAttribute(i);
				Element e = param.getElement(ke.getName());
				//没有找到主键需要的参数
				if(e == null){
					throw new JBOException("主键参数 [" + ke.getName() + "] 缺失!");
				}
				ke.setValue(e.getValue());
			}
		}
	}
	
	/**
	 * 根据键ID、属性和键值，保存任意类型业务对象状态，<br/>
	 * 如果对象管理器的键有一个和实例对象键值一样，则更新原有数据，否则创建新对象，并保存修改到数据库。
	 * @param bizObjectClass 业务对象类型。
	 * @param param 可用于获取主健和属性的参数集合。
	 * @param transaction 要使用的事务对象。
	 * @return 0：修改失败；1：修改成功。
	 * @throws JBOException BUF更新到持久层过程抛出的异常。
	 */
	public int save(String bizObjectClass,ElementSet<? extends Element> param,JBOTransaction transaction) throws JBOException{
		int ret = 0;
		BizObject b = saveAndReturn(bizObjectClass, param, transaction);
		// Failures surface as JBOException, not as 0.
		if(b != null)
			ret = 1;
		return ret;
	}
	
	/**
	 * 根据键ID、属性和键值，保存任意类型业务对象状态并返回保存的业务对象，<br/>
	 * 如果对象管理器的键有一个和实例对象键值一样，则更新原有数据，否则创建新对象，并保存修改到数据库。
	 * @param bizObjectClass 业务对象类型。
	 * @param param 可用于获取主健和属性的参数集合。
	 * @param transaction 要使用的事务对象。
	 * @return 保存的业务对象。
	 * @throws JBOException BUF更新到持久层过程抛出的异常。
	 */
	public BizObject saveAndReturn(String bizObjectClass,ElementSet<? extends Element> param,JBOTransaction transaction) throws JBOException{
		BizObjectManager manager = null;
		BizObject b = null;
		try{
			manager = getManager(bizObjectClass,transaction);
			//取键
			BizObjectKey k = manager.getKey().clone();
			//设置键属性
			for(DataElement e : k.getAttributes()){
				// Key fields missing from param keep whatever value the clone holds. If the key
				// ends up empty, or no stored object matches it, a new object is created. Then
				// every element of param, key fields included, is copied onto it.
				Element p = param.getElement(e.getName());
				if(p != null)
					e.setValue(p.getValue());
			}
			if(k.isEmpty()){//如果查询域为空，则创建新对象
				b = manager.newObject();
			}else{//尝试获取对象
				b = manager.getObject(k);
				//如果没有获取到对象，则创建新对象
				if(b == null)
					b = manager.newObject();
			}
			//为对象设置属性
			b.setAttributesValue(param);
			
			manager.saveObject(b);
			manager.getTransaction().commit();//提交数据
			return b;
		}catch(JBOException ex){
			ARE.getLog(this.getClass()).debug(ex);
			if(manager != null)
				manager.getTransaction().rollback();
			throw ex;
		}
	}
	
	/**
	 * <p>根据查询语句名查询任意类型服务对象集合。
	 * <p>查询语句参数需要与参数中传入的参数对象名称一致才能获取到，否则无法传入，但不匹配参数不影响执行
	 * <p>例如：
	 * <pre>
	 * select * from t where col1 = :p1;
	 * </pre>
	 * 查询语句这个代码执行时提供参数对象名称必须是p1
	 * @param bizObjectClass 要创建对对象的类型名。
	 * @param queryName 查询结构名。
	 * @param param 参数集合。
	 * @return List<BizObject> 对象集合。
	 * @throws JBOException 创建和查询过程发出的异常。
	 */
	public List<BizObject> findObjects(String bizObjectClass,String queryName,ElementSet<JsonElement> param) throws JBOException{
		// Reads without a transaction.
		BizObjectManager m = getManager(bizObjectClass);
		//create not update query
		BizObjectQuery q = m.createNamedQuery(queryName);
		//set query parameter
		setQueryParameter(q, param);
		//list result.
		return q.getResultList(false);
	}
	
	/**
	 * <p>根据查询语句名更新多个服务对象数据，更新操作在事务中执行
	 * <p>查询语句参数需要与参数中传入的参数对象名称一致才能获取到，否则无法传入，但不匹配参数不影响执行
	 * <p>例如：
	 * <pre>
	 * update t set col1 = :p1 where col2 = :p2;
	 * </pre>
	 * 查询语句这个代码执行时提供参数对象名称必须是p1和p2
	 * @param bizObjectClass 要创建对对象的类型名。
	 * @param queryName 要使用查询名称。
	 * @param param 主健和属性的参数数据。
	 * @param transaction 要使用的事务对象。
	 * @return int 被更新对象的个数。
	 * @throws JBOException 创建和执行过程发出的异常。
	 */
	public  int updateObjects(String bizObjectClass,String queryName,ElementSet<JsonElement> param,JBOTransaction transaction) throws JBOException{
		// The manager is wrapped as in createAndSave, so the commit here is real only when
		// transaction is null.
		BizObjectManager manager = getManager(bizObjectClass,transaction);
		BizObjectQuery q = manager.createNamedQuery(queryName);
		setQueryParameter(q, param);
		int r = 0;
		try{
			r = q.executeUpdate();
			manager.getTransaction().commit();
		}catch(JBOException ex){
			ARE.getLog(this.getClass()).debug(ex);
			if(manager != null)
				manager.getTransaction().rollback();
			throw ex;
		}
		return r;
	}
	
	private void setQueryParameter(BizObjectQuery q,ElementSet<JsonElement> param)throws JBOException{
		// With null or empty parameters the query runs with nothing bound.
		if(param == null || param.size() < 1)
			return;
		for(Element p : param.elementList()){
			// A null value is bound as a null String whatever its declared type.
			if(p.isNull())
				q.setParameter(p.getName(),(String)null);
			else if(p instanceof DataElement){
				q.setParameter((DataElement)p);
			}else if(p instanceof JsonElement){
				JsonElement e = (JsonElement)p;
				//按JSON元素类型码设置参数，其他类型不设置
				switch(e.getType()){
				case 1:
					Object v = e.getValue();
					if(v instanceof Integer)
						q.setParameter(e.getName(),((Integer)v).intValue());
					else if(v instanceof Long)
						q.setParameter(e.getName(),((Long)v).longValue());
					else 
						q.setParameter(e.getName(),((Double)v).doubleValue());
					break;
				case 4:
				case 5:
					q.setParameter(e.getName(), JsonEncoder.encode(e.getValue()));
					break;
				case 0:
					q.setParameter(e.getName(), (String)e.getValue());
					break;
				case 2:
					q.setParameter(e.getName(), ((Boolean)e.getValue()).booleanValue());
					break;
				}
			}else{
				// Any other element kind is bound as its toString() text.
				q.setParameter(p.getName(), p.getValue().toString());
			}
		}
	}

	private BizObjectManager getManager(String bizObjectClass,JBOTransaction transaction)throws JBOException{
		return JBOFactory.getFactory().getManager(bizObjectClass, new ServiceTransaction(transaction));
	}
	
	private BizObjectManager getManager(String bizObjectClass)throws JBOException{
		return JBOFactory.getFactory().getManager(bizObjectClass);
	}
}
