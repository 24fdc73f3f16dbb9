/*
 * Tests GenericJBOAccessService against the test objects jbo.test.LOAN_ITEM and
 * jbo.test.LOAN_PART. One test takes a single row through save, key lookup, a named update, a
 * named query and delete, and each step reads back what the step before it wrote. The order
 * therefore matters: the query expects the amount that the update has already raised. The other
 * test checks the error raised when a composite key is missing a part.
 */
package com.velvora.osf.innerservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.json.Json;

class GenericJBOAccessServiceTest {

	static final String ITEM = "jbo.test.LOAN_ITEM";
	final GenericJBOAccessService service = new GenericJBOAccessService();

	@Test
	void createReadUpdateQueryAndDelete() throws Exception {
		// ITEM_NO is passed empty, and the next lines expect a non-empty key on the returned
		// object, so the save must fill the key in.
		BizObject saved = service.saveAndReturn(ITEM,
				Json.createObject().putElement("ITEM_NO", "").putElement("NAME", "Car loan").putElement("AMOUNT", 100), null);
		// The key is written as ITEM_NO but read here as item_no; the test expects both names to
		// reach the same attribute.
		String itemNo = saved.getAttribute("item_no").getString();
		assertFalse(itemNo.isEmpty());
		// a single key takes the first parameter whatever its name
		assertEquals("Car loan", service.get(ITEM, Json.createObject().putElement("id", itemNo)).getString("NAME"));

		// The named update "raise" must change exactly one row, the one named Car loan; it takes
		// AMOUNT from 100 to 100 + 50 = 150.
		assertEquals(1, service.updateObjects(ITEM, "raise",
				Json.createObject().putElement("add", 50).putElement("name", "Car loan"), null));
		assertEquals(1, service.findObjects(ITEM, "byName", Json.createObject().putElement("name", "Car%")).size());
		// getDouble must return 150.0 here, which proves the update above was stored.
		assertEquals(150.0, service.findObjects(ITEM, "byName", Json.createObject().putElement("name", "Car%")).get(0).getDouble("AMOUNT"));

		// delete returns the number of rows it removed, 1 here; a later get for the missing key
		// gives null rather than throwing.
		assertEquals(1, service.delete(ITEM, Json.createObject().putElement("ITEM_NO", itemNo), null));
		assertNull(service.get(ITEM, Json.createObject().putElement("ITEM_NO", itemNo)));
	}

	@Test
	void compositeKeyNeedsEveryPart() {
		JBOException e = assertThrows(JBOException.class,
				() -> service.get("jbo.test.LOAN_PART", Json.createObject().putElement("LOAN_NO", "L1")));
		// The message must name the key part that is missing, PART_NO, while the part that was
		// given, LOAN_NO, is accepted.
		assertEquals("主键参数 [PART_NO] 缺失!", e.getMessage());
	}
}
