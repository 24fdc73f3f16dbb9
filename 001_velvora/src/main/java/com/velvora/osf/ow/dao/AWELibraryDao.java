/*
 * Lists the in-use column rows for a dono from jbo.ui.system.DATAOBJECT_LIBRARY.
 */
package com.velvora.osf.ow.dao;

import com.velvora.are.jbo.BizObject;
import com.velvora.osf.ow.common.JBODao;

import java.util.List;

public class AWELibraryDao extends JBODao {
	public AWELibraryDao() {
		super(null);
	}
	
	/**
	 * 根据dono查找所有属性列<br>
	 * sql：dono=:dono and isinuse='1' order by sortno
	 */
	public List<BizObject> findByDono(String dono) throws Exception {
		// Gives only a condition and an ordering with no select list. Rows whose isinuse is not
		// '1' are left out, and the rest come back in sortno order.
		return createQuery("dono=:dono and isinuse='1' order by sortno")
			.setParameter("dono", dono)
			.getResultList(false);
	}
	
	@Override
	protected String getBizObjectClassName() throws Exception {
		return "jbo.ui.system.DATAOBJECT_LIBRARY";
	}
}
