/*
 * Reads code lists and single items from CODE_LIBRARY through CodeService, using the
 * ClassifyResult and Currency lists present in the database rather than rows inserted by the test.
 * Each test checks one lookup style: the whole list, one item, a LIKE filter on a named column,
 * and a SortNo pattern. The last test covers the refusal codes.
 */
package com.velvora.app.als;

import static com.velvora.app.als.AlsServer.call;
import static com.velvora.app.als.AlsServer.code;
import static com.velvora.app.als.AlsServer.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.are.lang.json.JsonObject;

/** CodeService: code lists and items from CODE_LIBRARY (the ClassifyResult rows the program ships). */
class CodeServiceTest {

	@Test
	void listsItemsInUseBySortNo() throws Exception {
		// ClassifyResult has five rows in use, returned in SortNo order, so the first is 正常 and
		// the last 损失.
		Json list = ok("CodeService.getCodeList", "u", "o", "{\"codeNo\":\"ClassifyResult\"}").getJson("codelist");
		assertEquals(5, list.size());
		assertEquals("正常", list.getElement(0).getJson().getString("ItemName"));
		assertEquals("损失", list.getElement(4).getJson().getString("ItemName"));
	}

	@Test
	void looksUpOneItem() throws Exception {
		JsonObject body = ok("CodeService.getCodeItem", "u", "o", "{\"codeNo\":\"ClassifyResult\",\"itemNo\":\"03\"}");
		assertEquals("次级", body.getJson("code").getString("ItemName"));
	}

	@Test
	void filtersByLikeAndBySortNo() throws Exception {
		// fieldLike names the column that likeValue is matched against as a LIKE pattern; "%元"
		// matches item names ending in 元. Collecting into a TreeSet sorts the item numbers, so the
		// assertion does not depend on the response order.
		Json like = ok("CodeService.getCodeItemList", "u", "o", "{\"codeNo\":\"Currency\",\"fieldLike\":\"ItemName\",\"likeValue\":\"%元\"}")
				.getJson("codelist");
		Set<String> items = new TreeSet<String>();
		for (JsonElement e : like.elementList())
			items.add(e.getJson().getString("ItemNo"));
		assertEquals("[EUR, JPY, USD]", items.toString());
		// The SortNo pattern "0%" matches all five ClassifyResult rows, and each row carries an
		// extItemName.
		Json sorted = ok("CodeService.getCodeListBySortNo", "u", "o", "{\"codeNo\":\"ClassifyResult\",\"sortNo\":\"0%\"}").getJson("codelist");
		assertEquals(5, sorted.size());
		assertEquals("关注", sorted.getElement(1).getJson().getString("extItemName"));
	}

	@Test
	void refusesMissingParametersAndUnknownFields() throws Exception {
		// Each call lacks a parameter its method requires, such as codeNo, itemNo or sortNo, and
		// is refused with BIZE1003.
		assertEquals("BIZE1003", code(call("CodeService.getCodeList", "u", "o", "{}")));
		assertEquals("BIZE1003", code(call("CodeService.getCodeItem", "u", "o", "{\"codeNo\":\"Currency\"}")));
		assertEquals("BIZE1003", code(call("CodeService.getCodeListBySortNo", "u", "o", "{\"codeNo\":\"Currency\"}")));
		// For a column that does not exist, only some non-zero code is expected, not a specific
		// one.
		assertNotEquals("0", code(call("CodeService.getCodeItemList", "u", "o",
				"{\"codeNo\":\"Currency\",\"fieldLike\":\"NoSuchColumn\",\"likeValue\":\"%\"}")));
	}
}
