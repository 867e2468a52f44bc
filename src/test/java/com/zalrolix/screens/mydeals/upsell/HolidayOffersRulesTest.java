package com.zalrolix.screens.mydeals.upsell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnoro.backend.BackendStandIn;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.data.ServerConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayPriceEntry;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardPriceLoader;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Card prices by quantity from the holiday-card host's price table, and the text rules of a stamp. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class HolidayOffersRulesTest {

    @Before
    public void setUp() {
        // The offers only need the common library's application, not the jallator app class.
        AppContext.init((BaseApplication) RuntimeEnvironment.getApplication(), AppName.PhotoTitles);
    }

    @Test
    public void cardTiersComeSortedByQuantityPerPriceOptionAndDieCut() throws Exception {
        // The holiday-card offers run in the US edition (MDHolidayCardActivity closes in DE, FR...).
        AppContext.setCountry(Country.COUNTRY_US);
        pointHolidayCardHostAtStandIn();
        BackendStandIn.reset();
        HolidayCardPriceLoader.update();
        // At most 15 rounds: each sleeps 40 ms for background work and advances the main looper
        // 100 ms so posted callbacks run. The asserts run even if the loader is still not ready.
        for (int i = 0; i < 15 && !HolidayCardPriceLoader.isReady(); i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // An empty die cut selects the plain tiers. Sorted by quantity, the first tier is 10 cards
        // at 1.99 each and the last is 100 at 0.99.
        MDBaseHolidayPriceEntry[] tiers = HolidayCardPriceLoader.getPriceList("card_5x7", "");
        assertEquals(4, tiers.length);
        assertEquals(10, tiers[0].qty);
        assertEquals(1.99, tiers[0].retailPrice, 0.001);
        assertEquals(100, tiers[3].qty);
        assertEquals(0.99, tiers[3].retailPrice, 0.001);
        // An unknown die cut or option gives an empty array rather than null.
        assertEquals(0, HolidayCardPriceLoader.getPriceList("card_5x7", "diecut_round").length);
        assertEquals(0, HolidayCardPriceLoader.getPriceList("no_such_option", "").length);
    }

    @Test
    public void stampTextNeedsOneToThreeLinesOfAtMostTheDesignsLength() throws Exception {
        // Three lines of at most 10 characters each.
        InkStampTemplate design = new InkStampTemplate(new JSONObject().put("template_id", "s").put("line_count", 3).put("max_line_length", 10));
        // 0 means accepted. The blank middle line is allowed, and "  1 Main St " passes although
        // it is 12 characters long, so the padding is not counted.
        assertEquals(0, design.checkLines(Arrays.asList("Ann Lee", "", "  1 Main St ")));
        // All blank or null lines count as no text.
        assertEquals(R.string.self_ink_stamp_no_text, design.checkLines(Arrays.asList(" ", "", null)));
        // "Springfield, IL" has 15 characters, over the limit of 10.
        assertEquals(R.string.self_ink_stamp_line_too_long, design.checkLines(Arrays.asList("Springfield, IL")));
        // Four lines exceed the design's line_count of 3.
        assertEquals(R.string.self_ink_stamp_too_many_lines, design.checkLines(Arrays.asList("a", "b", "c", "d")));
    }

    /** The holiday-card part of StandInServer.startAndPointApp, which waits on the jallator cluster's Preference. */
    private static void pointHolidayCardHostAtStandIn() throws Exception {
        String url = BackendStandIn.start();
        ServerConfig config = new ServerConfig();
        config.name = "stand-in";
        config.type = ServerConfig.ServerType.SERVER;
        ServerConfig.ServerEntry cards = new ServerConfig.ServerEntry();
        cards.kind = "HOLIDAYCARD CUSTOM";
        cards.url = url.replace("127.0.0.1", "localhost");
        config.entries.add(cards);
        ArrayList<ServerConfig> list = new ArrayList<>();
        list.add(config);
        // The holiday-card entry reaches the app through this saved develop-mode server list.
        ServerConfig.saveServerDevelopModelInfoToFile(list);
    }
}
