/*
 * Stand-in for the vendor runtime's catalog file loader: reads object-window catalogs from the
 * classpath files awe/awe_*.xml (every folder and jar, see ConfigurationSource.listUrlSources).
 * Format: a root element holding <catalog> elements; a catalog's attributes are the columns of
 * DATAOBJECT_CATALOG (dono, doname, dodescribe, dotype, jboclass, jbofrom, jbowhere, jboorder,
 * jbogroup, businessprocess, ...), and its child elements <library>, <group> and <event> carry
 * the columns of DATAOBJECT_LIBRARY, DATAOBJECT_GROUP and DATAOBJECT_COL_EVENT as attributes
 * (names ignoring case), in file order; a child without a dono takes its catalog's:
 *   <catalogs>
 *     <catalog dono="DemoList" doname="Demo" jboclass="jbo.app.DEMO" jbowhere="1=1">
 *       <library colname="ID" colheader="Id" coltype="string" colactualname="ID" colvisible="1"/>
 *     </catalog>
 *   </catalogs>
 */
package com.velvora.awe.ow.cache.fileloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.velvora.are.lang.DataElement;
import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.are.util.conf.Node;
import com.velvora.awe.dw.datamodel.CatalogModel;
import com.velvora.awe.dw.datamodel.ColEventModel;
import com.velvora.awe.dw.datamodel.GroupModel;
import com.velvora.awe.dw.datamodel.LibraryModel;

public final class AWECatalogFileLoader {

	private AWECatalogFileLoader() {
	}

	/** Every catalog of every catalog file, files in URL order. */
	public static List<CatalogModel> getAllCatalogModel() throws Exception {
		List<CatalogModel> result = new ArrayList<CatalogModel>();
		for (ConfigurationSource source : ConfigurationSource.listUrlSources("awe")) {
			for (Node cata : source.load().getRootNode().getChildren("catalog")) {
				Map<String, String> cataValues = values(cata, null);
				String dono = cataValues.get("DONO");
				List<LibraryModel> libraries = new ArrayList<LibraryModel>();
				for (Node n : cata.getChildren("library"))
					libraries.add(new LibraryModel(values(n, dono)));
				List<GroupModel> groups = new ArrayList<GroupModel>();
				for (Node n : cata.getChildren("group"))
					groups.add(new GroupModel(values(n, dono)));
				List<ColEventModel> events = new ArrayList<ColEventModel>();
				for (Node n : cata.getChildren("event"))
					events.add(new ColEventModel(values(n, dono)));
				result.add(new CatalogModel(cataValues, libraries, groups, events));
			}
		}
		return result;
	}

	private static Map<String, String> values(Node node, String dono) {
		Map<String, String> values = new HashMap<String, String>();
		for (DataElement a : node.getAttributes().getAttributes())
			values.put(a.getName().toUpperCase(Locale.ROOT), a.getString());
		if (!values.containsKey("DONO"))
			values.put("DONO", dono);
		return values;
	}
}
