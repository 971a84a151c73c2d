package com.talsavel.mnews;

import static com.talsavel.mnews.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startApp() throws Exception {
        start((String[]) null);
    }

    @Test
    public void startsOnTheMenu() {
        assertEquals("Tin tức", title());
    }
}
