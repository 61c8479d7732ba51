/*
 * Checks the app's model layer directly. FileTools must give back a UserInfo whose every field was
 * filled by reflection. A ChatActivity face grid must insert face keys into the message EditText
 * and delete them whole. The DBmanager singleton must save, update, query and delete entities
 * keyed by mobile or id. The database test depends on saveOrUpdate replacing a row with the same
 * key instead of adding a second one.
 */
package com.alnovia.yzx;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;

import com.alnovia.yzx.db.DBmanager;
import com.alnovia.yzx.entity.*;
import com.alnovia.yzx.tools.FileTools;
import com.alnovia.yzx.tools.SmileUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The app's own model classes as its code uses them: stored user, chat faces, the local database. */
public class ModelTest extends AppTestBase {

	@Test
	public void storedUserComesBackWhole() throws Exception {
		// Each declared field gets its own value: 42 for Long fields, "v_" plus the field name for
		// every other field. A field that saveUser or getUser drops or mixes up then fails with
		// its own name as the assertion message.
		UserInfo u = new UserInfo();
		Field[] fields = UserInfo.class.getDeclaredFields();
		for (Field f : fields) {
			f.setAccessible(true);
			// Field.set throws if a field's type cannot hold a String or a Long, so the test also
			// depends on UserInfo holding only such fields.
			f.set(u, f.getType() == Long.class ? (Object) 42L : "v_" + f.getName());
		}
		FileTools.saveUser(u);
		UserInfo back = FileTools.getUser();
		for (Field f : fields)
			assertEquals(f.getName(), f.get(u), f.get(back));
	}

	@Test
	public void faceGridShowsFacesAndDeleteRemovesAWholeKey() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup(); // ChatAdapter inflates through MainActivity
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("mobile", "13800000001").putExtra("name", "王导游")).setup().get();
		// The face button opens the pager. Idling the main looper lets the ViewPager lay out its
		// first page, so getChildAt(0) is the first GridView.
		a.findViewById(R.id.face).performClick();
		ShadowLooper.idleMainLooper();
		GridView page1 = (GridView) ((ViewPager) a.findViewById(R.id.vp)).getChildAt(0);
		EditText et = (EditText) a.findViewById(R.id.et);
		et.append("a");
		page1.performItemClick(null, 0, 0); // ee_1
		page1.performItemClick(null, 10, 10); // ee_11
		Editable t = et.getText();
		// The faces go in as text keys after the typed "a", and ImageSpans are laid over them; the
		// assertion is on the plain key text.
		assertEquals("a[:)][T_T]", t.toString());
		ImageSpan[] spans = t.getSpans(0, t.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		for (ImageSpan s : spans) // each face covers its whole key
			assertTrue(SmileUtils.containsKey(t.subSequence(t.getSpanStart(s), t.getSpanEnd(s)).toString()));
		page1.performItemClick(null, 20, 20); // the delete key
		assertEquals("a[:)]", et.getText().toString());
		// This checks that delete removes a whole key only when one ends the text. "a[:)]" plus
		// "]" ends in "]", which alone is no key, so the first press removes just "]". The second
		// press removes "[:)]" and the third removes "a", leaving "".
		et.append("]");
		page1.performItemClick(null, 20, 20); // a lone "]" is one character
		page1.performItemClick(null, 20, 20);
		page1.performItemClick(null, 20, 20);
		assertEquals("", et.getText().toString());
	}

	@Test
	public void databaseSavesUpdatesFindsAndDeletes() {
		// One shared DBmanager is used, so every step below sees the earlier steps' rows.
		DBmanager db = DBmanager.getInstance();
		NameUrl nu = new NameUrl();
		nu.setMobile("13800000001");
		nu.setName("王");
		nu.setSaveTime(5L);
		db.saveOrUpdate(nu);
		nu.setName("王导游");
		nu.setUrl("/photo/1.jpg");
		// The second save carries the same mobile; getAll returning one row further down shows
		// that it updated the row instead of adding one.
		db.saveOrUpdate(nu);
		NameUrl got = (NameUrl) db.getOne("13800000001", NameUrl.class);
		assertEquals("王导游", got.getName());
		assertEquals("/photo/1.jpg", got.getUrl());
		assertEquals(Long.valueOf(5), got.getSaveTime());
		assertEquals(1, db.getAll(NameUrl.class).size());
		// getByWhere takes a raw SQL where-clause. A clause that matches nothing gives an empty
		// list, not null, as the next line checks.
		assertEquals("王导游", db.getByWhere(NameUrl.class, "mobile = '13800000001'").get(0).getName());
		assertTrue(db.getByWhere(NameUrl.class, "mobile = 'x'").isEmpty());

		assertFalse(db.isHas("13900000001", TipUnReadMobile.class));
		db.saveOrUpdate(new TipUnReadMobile("13900000001"));
		assertTrue(db.isHas("13900000001", TipUnReadMobile.class));
		db.delete("13900000001", TipUnReadMobile.class);
		assertFalse(db.isHas("13900000001", TipUnReadMobile.class));

		// Each of oids 6, 7 and 9 gets an unseen OrderMessageTitle with hasSeen "" and an Order
		// with the same id.
		for (String oid : new String[] { "6", "7", "9" }) {
			OrderMessageTitle t = new OrderMessageTitle();
			t.setOid(oid);
			t.setHasSeen("");
			t.setType(OrderMessage.TYPE_ORDER);
			db.saveOrUpdate(t);
			Order o = new Order();
			o.setId(oid);
			o.setSiteName("tour " + oid);
			db.saveOrUpdate(o);
		}
		// With several rows matching, getOneByWhere returns the one saved first, oid "6".
		assertEquals("6", ((OrderMessageTitle) db.getOneByWhere(OrderMessageTitle.class, "hasSeen != '1'")).getOid());
		db.setAllSeen_OrderMessage();
		// Once setAllSeen_OrderMessage has run, no row matches the clause and getOneByWhere
		// returns null.
		assertNull(db.getOneByWhere(OrderMessageTitle.class, "hasSeen != '1'"));
		// Deleting by key removes Order 7 and deleting by clause removes title 9. Each table keeps
		// two rows, and Order 6 stays first.
		db.delete("7", Order.class);
		db.deleteByWhere(OrderMessageTitle.class, "oid = '9'");
		assertEquals("tour 6", db.getAll(Order.class).get(0).getSiteName());
		assertEquals(2, db.getAll(Order.class).size());
		assertEquals(2, db.getAll(OrderMessageTitle.class).size());
		db.clear(Order.class);
		assertTrue(db.getAll(Order.class).isEmpty());
	}
}
