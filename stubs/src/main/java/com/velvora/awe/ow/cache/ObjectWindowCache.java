/*
 * Stand-in for the vendor runtime's object-window catalog cache: builds the catalog model of an
 * object window (dono) from the tables DATAOBJECT_CATALOG (the row of the dono),
 * DATAOBJECT_LIBRARY (its columns in use, ISINUSE='1', by SORTNO; a catalog row with a PARENT
 * takes the columns of its parent), DATAOBJECT_GROUP (by SORTNO, DOCKID) and DATAOBJECT_COL_EVENT
 * (by COLNAME, EVENT), through the JBO layer. A dono without a catalog row is looked up in the
 * catalog files (fileloader.AWECatalogFileLoader). The tables and files are read on each call, so
 * catalog changes show at once; a missing DATAOBJECT_GROUP or DATAOBJECT_COL_EVENT table gives no
 * groups or events.
 */
package com.velvora.awe.ow.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.awe.dw.datamodel.CatalogModel;
import com.velvora.awe.dw.datamodel.ColEventModel;
import com.velvora.awe.dw.datamodel.GroupModel;
import com.velvora.awe.dw.datamodel.LibraryModel;
import com.velvora.awe.ow.cache.fileloader.AWECatalogFileLoader;

public final class ObjectWindowCache {

	private ObjectWindowCache() {
	}

	/** The catalog model of the dono, null when neither DATAOBJECT_CATALOG nor a catalog file has it. */
	public static CatalogModel getCatalogModel(String dono) {
		try {
			BizObject cata = JBOFactory.createBizObjectQuery("jbo.ui.system.DATAOBJECT_CATALOG", "dono=:dono")
					.setParameter("dono", dono).getSingleResult(false);
			if (cata == null) {
				for (CatalogModel m : AWECatalogFileLoader.getAllCatalogModel())
					if (dono != null && dono.equals(m.getDoNo()))
						return m;
				return null;
			}
			String parent = cata.getString("parent");
			String libDono = parent == null || parent.trim().isEmpty() ? dono : parent;
			List<LibraryModel> libraries = new ArrayList<LibraryModel>();
			for (BizObject bo : rows("jbo.ui.system.DATAOBJECT_LIBRARY", "dono=:dono and isinuse='1' order by sortno", libDono, false))
				libraries.add(new LibraryModel(values(bo)));
			List<GroupModel> groups = new ArrayList<GroupModel>();
			for (BizObject bo : rows("jbo.ui.system.DATAOBJECT_GROUP", "dono=:dono order by sortno, dockid", dono, true))
				groups.add(new GroupModel(values(bo)));
			List<ColEventModel> events = new ArrayList<ColEventModel>();
			for (BizObject bo : rows("jbo.ui.system.DATAOBJECT_COL_EVENT", "dono=:dono order by colname, event", dono, true))
				events.add(new ColEventModel(values(bo)));
			return new CatalogModel(values(cata), libraries, groups, events);
		} catch (Exception e) {
			throw new IllegalStateException("Catalog of " + dono + " not readable: " + e.getMessage(), e);
		}
	}

	private static List<BizObject> rows(String cls, String ql, String dono, boolean optional) throws JBOException {
		try {
			return JBOFactory.createBizObjectQuery(cls, ql).setParameter("dono", dono).getResultList(false);
		} catch (JBOException e) {
			if (!optional)
				throw e;
			ARE.getLog(ObjectWindowCache.class).debug("No rows from " + cls + ": " + e.getMessage());
			return new ArrayList<BizObject>();
		}
	}

	private static Map<String, String> values(BizObject bo) throws JBOException {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < bo.getAttributeNumber(); i++)
			values.put(bo.getAttribute(i).getName(), bo.getAttribute(i).getString());
		return values;
	}
}
