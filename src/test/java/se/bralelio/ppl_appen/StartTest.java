package se.bralelio.ppl_appen;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void showsTheCategoriesOfTheContentInPlace() throws Exception {
        installContent();
        MainActivity app = start();
        ListView list = app.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Luftfartsrätt", ((MenuItem) list.getAdapter().getItem(0)).mTitle);
        assertEquals("Väder och navigation", ((MenuItem) list.getAdapter().getItem(1)).mTitle);
    }
}
