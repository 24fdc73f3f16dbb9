/*
 * Lists the groups configured for a dono from jbo.ui.system.DATAOBJECT_GROUP.
 */
package com.velvora.osf.ow.dao;

import com.velvora.are.jbo.BizObject;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.ow.common.JBODao;

import java.util.List;

public class AWEGroupDao extends JBODao {
	public AWEGroupDao() {
		super(null);
	}
	
	/**
	 * Lets subclasses pass a request AppHead to JBODao, where the public constructor passes null.
	 */
	protected AWEGroupDao(AppHead requestAppHead) {
		super(requestAppHead);
	}
	
	/**
	 * 根据dono查找所有group
	 */
	public List<BizObject> findByDono(String dono) throws Exception {
		// Returns only dockId and dockName, ordered by sortno.
		return createQuery("select dockId,dockName from o where dono=:dono order by sortno")
			.setParameter("dono", dono)
			.getResultList(false);
	}

	@Override
	protected String getBizObjectClassName() throws Exception {
		return "jbo.ui.system.DATAOBJECT_GROUP";
	}
}
