/*
 * Reads the column validation rows for a dono from jbo.ui.system.DATAOBJECT_COL_VALIDATE, each
 * joined to its validator definition.
 */
package com.velvora.osf.ow.dao;

import com.velvora.are.jbo.BizObject;
import com.velvora.osf.ow.common.JBODao;

import java.util.List;

public class AWEColValidDao extends JBODao {
	@Override
	protected String getBizObjectClassName() throws Exception {
		return "jbo.ui.system.DATAOBJECT_COL_VALIDATE";
	}
	
	public AWEColValidDao() {
		super(null);
	}
	
	/**
	 * 根据dono查找当前AWE中使用的所有验证函数
	 */
	public List<BizObject> findByDono(String dono) throws Exception {
		// Joins each column rule to DATAOBJECT_VALIDATE on validatorname to add its type, error
		// message and regular expression, keeping only rows for the given dono whose isinuse is
		// '1'.
		String sql="select o.colname,o.validatorname,vt.validatortype,vt.errmsg,vt.regular,o.param1,o.param1,o.param1,o.param2,o.param3,o.param4,o.param5,o.param6,o.param7,o.param8,o.param9,o.param10 ";
		sql+="from o,jbo.ui.system.DATAOBJECT_VALIDATE vt where o.validatorname=vt.validatorname ";
		sql+="and o.dono=:dono and o.isinuse='1'";
		
		return createQuery(sql).setParameter("dono", dono).getResultList(false);
	}
	
}
