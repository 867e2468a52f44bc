/*
 * Supplies the list of states or provinces offered to the user, cached in one static field.
 * getStateList returns that cache, filling it on first use from a built-in table for the current
 * region. setOutsideStateList replaces the cache with entries parsed from JSON, where each
 * top-level key is a code whose object gives a name and a city array. Both sources put a
 * placeholder entry, built from the state_placeholder string, first. The two comparators sort city
 * names and parsed states, while the built-in tables are returned in their written order.
 */
package com.jallator.shippingaddress.data;

import android.util.Log;

import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.entity.State;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListStore {
  /**
   * A null value means nothing is loaded yet or the last parse failed. In both cases the next
   * getStateList call fills it from the default table.
   */
  private static List<State> stateList;

  /**
   * Since getOutsideStateList returns this same field, an empty cache is filled from
   * getDefaultStateList and kept. The region is read only when that table is built, and not again
   * while the list stays cached, unless setOutsideStateList replaces it.
   */
  public static List<State> getStateList() {
    if (stateList == null) {
      stateList = getOutsideStateList();
    }
    // For a region other than US or IT the default table is an empty, non-null list, so that empty
    // list is what gets cached and returned.
    if (stateList == null) {
      stateList = getDefaultStateList();
    }

    return stateList;
  }

  public static List<State> getOutsideStateList() {
    return stateList;
  }

  /**
   * A null or malformed argument sets the cache to null instead of keeping the earlier list, so
   * the next getStateList falls back to the default table.
   */
  public static void setOutsideStateList(JSONObject jsonObject) {
    stateList = parseStates(jsonObject);
  }

  /**
   * Builds one State per top-level key. Returns null for a null input, or when any key's value is
   * not an object, which discards entries already built. A missing or non-array "cities" value
   * only leaves that state with an empty city list.
   */
  private static List<State> parseStates(JSONObject json) {
    if (json == null) {
      Log.e("StateEntry", "parseStates--->json=null!");
      return null;
    }

    List<State> stateEntryList = new ArrayList<State>();
    Iterator<?> children = json.keys();
    while (children.hasNext()) {
      String stateCode = (String) children.next();
      JSONObject childJson;
      try {
        // getJSONObject throws when the value is not an object, and returning here abandons the
        // whole list, not just this key.
        childJson = json.getJSONObject(stateCode);
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      String stateName = childJson.optString("name");
      ArrayList<String> cityList = new ArrayList<String>();
      JSONArray citiesJsonArray = null;
      try {
        citiesJsonArray = childJson.getJSONArray("cities");
      } catch (Exception e) {
        e.printStackTrace();
      }
      // If getJSONArray threw above, citiesJsonArray stays null, and the check in this loop
      // condition lets the state still be added with no cities.
      for (int index = 0; citiesJsonArray != null && index < citiesJsonArray.length(); index++) {
        // An element that getString cannot read is logged and skipped, and the remaining cities
        // are still added.
        try {
          cityList.add(citiesJsonArray.getString(index));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // Cities are always sorted ignoring case; for example ["rome","Milan","Bari"] becomes
      // ["Bari","Milan","rome"].
      Collections.sort(cityList, new CaseInsensitiveComparator());
      Log.d("StateEntry", "parseStates--->" + stateCode + ", " + stateName);
      stateEntryList.add(new State(stateCode, stateName, cityList));
    }
    // In the ES region, states keep the order json.keys() returned. Elsewhere StateComparator puts
    // states that have cities after those without, and orders each group by code.
    if (!RegionUtils.isES()) {
      Collections.sort(stateEntryList, new StateComparator());
    }
    // Inserted at index 0 after sorting, so it always stays first. It uses the same string as both
    // code and name, with null cities.
    String allString =
        AppContext.getApplication().getString(R.string.state_placeholder);
    stateEntryList.add(
        0, new State(allString, allString, null));
    return stateEntryList;
  }

  /**
   * Hand-written tables for US and IT, each starting with the placeholder. No sort is applied, so
   * entries keep the order in which they are added here.
   */
  public static List<State> getDefaultStateList() {
    // This single list instance is passed to every ordinary entry in both tables.
    ArrayList<String> dummyArray = new ArrayList<String>();
    ArrayList<State> stateEntryList = new ArrayList<State>();
    if (RegionUtils.isUS()) {
      String allString =
          AppContext.getApplication().getString(R.string.state_placeholder);
      stateEntryList.add(
          new State(allString, allString, null));
      // Each US entry pairs a two-letter code with a display name and the shared empty city list.
      // The three entries at the end get their own lists.
      stateEntryList.add(new State("AL", "Alabama", dummyArray));
      stateEntryList.add(new State("AK", "Alaska", dummyArray));
      stateEntryList.add(new State("AZ", "Arizona", dummyArray));
      stateEntryList.add(new State("AR", "Arkansas", dummyArray));
      stateEntryList.add(new State("CA", "California", dummyArray));
      stateEntryList.add(new State("CO", "Colorado", dummyArray));
      stateEntryList.add(new State("CT", "Connecticut", dummyArray));
      stateEntryList.add(new State("DE", "Delaware", dummyArray));
      stateEntryList.add(new State("DC", "District of Columbia", dummyArray));
      stateEntryList.add(new State("FL", "Florida", dummyArray));
      stateEntryList.add(new State("GA", "Georgia", dummyArray));
      stateEntryList.add(new State("HI", "Hawaii", dummyArray));
      stateEntryList.add(new State("ID", "Idaho", dummyArray));
      stateEntryList.add(new State("IL", "Illinois", dummyArray));
      stateEntryList.add(new State("IN", "Indiana", dummyArray));
      stateEntryList.add(new State("IA", "Iowa", dummyArray));
      stateEntryList.add(new State("KS", "Kansas", dummyArray));
      stateEntryList.add(new State("KY", "Kentucky", dummyArray));
      stateEntryList.add(new State("LA", "Louisiana", dummyArray));
      stateEntryList.add(new State("ME", "Maine", dummyArray));
      stateEntryList.add(new State("MD", "Maryland", dummyArray));
      stateEntryList.add(new State("MA", "Massachusetts", dummyArray));
      stateEntryList.add(new State("MI", "Michigan", dummyArray));
      stateEntryList.add(new State("MN", "Minnesota", dummyArray));
      stateEntryList.add(new State("MS", "Mississippi", dummyArray));
      stateEntryList.add(new State("MO", "Missouri", dummyArray));
      stateEntryList.add(new State("MT", "Montana", dummyArray));
      stateEntryList.add(new State("NE", "Nebraska", dummyArray));
      stateEntryList.add(new State("NV", "Nevada", dummyArray));
      stateEntryList.add(new State("NH", "New Hampshire", dummyArray));
      stateEntryList.add(new State("NJ", "New Jersey", dummyArray));
      stateEntryList.add(new State("NM", "New Mexico", dummyArray));
      stateEntryList.add(new State("NY", "New York", dummyArray));
      stateEntryList.add(new State("NC", "North Carolina", dummyArray));
      stateEntryList.add(new State("ND", "North Dakota", dummyArray));
      stateEntryList.add(new State("OH", "Ohio", dummyArray));
      stateEntryList.add(new State("OK", "Oklahoma", dummyArray));
      stateEntryList.add(new State("OR", "Oregon", dummyArray));
      stateEntryList.add(new State("PA", "Pennsylvania", dummyArray));
      stateEntryList.add(new State("PR", "Puerto Rico", dummyArray));
      stateEntryList.add(new State("PW", "Palau", dummyArray));
      stateEntryList.add(new State("RI", "Rhode Island", dummyArray));
      stateEntryList.add(new State("SC", "South Carolina", dummyArray));
      stateEntryList.add(new State("SD", "South Dakota", dummyArray));
      stateEntryList.add(new State("TN", "Tennessee", dummyArray));
      stateEntryList.add(new State("TX", "Texas", dummyArray));
      stateEntryList.add(new State("UT", "Utah", dummyArray));
      stateEntryList.add(new State("VT", "Vermont", dummyArray));
      stateEntryList.add(new State("VA", "Virginia", dummyArray));
      stateEntryList.add(new State("WA", "Washington", dummyArray));
      stateEntryList.add(new State("WV", "West Virginia", dummyArray));
      stateEntryList.add(new State("WI", "Wisconsin", dummyArray));
      stateEntryList.add(new State("WY", "Wyoming", dummyArray));
      // AA, AE and AP each get a separate list holding APO, DPO and FPO, which makes them the only
      // built-in entries with cities. If StateComparator were applied, they would sort after all
      // city-less entries, but this table is never sorted.
      ArrayList<String> dummyArray1 = new ArrayList<String>();
      dummyArray1.add("APO");
      dummyArray1.add("DPO");
      dummyArray1.add("FPO");
      stateEntryList.add(new State("AA", "Armed Forces Americas", dummyArray1));
      ArrayList<String> dummyArray2 = new ArrayList<String>();
      dummyArray2.add("APO");
      dummyArray2.add("DPO");
      dummyArray2.add("FPO");
      stateEntryList.add(new State("AE", "Armed Forces Europe", dummyArray2));
      ArrayList<String> dummyArray3 = new ArrayList<String>();
      dummyArray3.add("APO");
      dummyArray3.add("DPO");
      dummyArray3.add("FPO");
      stateEntryList.add(new State("AP", "Armed Forces Pacific", dummyArray3));
    } else if (RegionUtils.isIT()) {
      // Same placeholder first entry as the US table, read from the same string resource.
      String allString =
          AppContext.getApplication().getString(R.string.state_placeholder);
      stateEntryList.add(
          new State(allString, allString, null));
      stateEntryList.add(new State("AG", "Agrigento", dummyArray));
      stateEntryList.add(new State("AL", "Alessandria", dummyArray));
      stateEntryList.add(new State("AN", "Ancona", dummyArray));
      stateEntryList.add(new State("AO", "Aosta", dummyArray));
      stateEntryList.add(new State("AR", "Arezzo", dummyArray));
      stateEntryList.add(new State("AP", "Ascoli Piceno", dummyArray));
      stateEntryList.add(new State("AT", "Asti", dummyArray));
      stateEntryList.add(new State("AV", "Avellino", dummyArray));
      stateEntryList.add(new State("BA", "Bari", dummyArray));
      stateEntryList.add(new State("BT", "Barletta-Andria-Trani", dummyArray));
      stateEntryList.add(new State("BL", "Belluno", dummyArray));
      stateEntryList.add(new State("BN", "Benevento", dummyArray));
      stateEntryList.add(new State("BG", "Bergamo", dummyArray));
      stateEntryList.add(new State("BI", "Biella", dummyArray));
      stateEntryList.add(new State("BO", "Bologna", dummyArray));
      stateEntryList.add(new State("BZ", "South Tyrol", dummyArray));
      stateEntryList.add(new State("BS", "Brescia", dummyArray));
      stateEntryList.add(new State("BR", "Brindisi", dummyArray));
      stateEntryList.add(new State("CA", "Cagliari", dummyArray));
      stateEntryList.add(new State("CL", "Caltanissetta", dummyArray));
      stateEntryList.add(new State("CB", "Campobasso", dummyArray));
      stateEntryList.add(new State("CI", "Carbonia-Iglesias", dummyArray));
      stateEntryList.add(new State("CE", "Caserta", dummyArray));
      stateEntryList.add(new State("CT", "Catania", dummyArray));
      stateEntryList.add(new State("CZ", "Catanzaro", dummyArray));
      stateEntryList.add(new State("CH", "Chieti", dummyArray));
      stateEntryList.add(new State("CO", "Como", dummyArray));
      stateEntryList.add(new State("CS", "Cosenza", dummyArray));
      stateEntryList.add(new State("CR", "Cremona", dummyArray));
      stateEntryList.add(new State("KR", "Crotone", dummyArray));
      stateEntryList.add(new State("CN", "Cuneo", dummyArray));
      stateEntryList.add(new State("EN", "Enna", dummyArray));
      stateEntryList.add(new State("FM", "Fermo", dummyArray));
      stateEntryList.add(new State("FE", "Ferrara", dummyArray));
      stateEntryList.add(new State("FI", "Florence", dummyArray));
      stateEntryList.add(new State("FG", "Foggia", dummyArray));
      stateEntryList.add(new State("FC", "Forl\u00ec-Cesena", dummyArray));
      stateEntryList.add(new State("FR", "Frosinone", dummyArray));
      stateEntryList.add(new State("GE", "Genoa", dummyArray));
      stateEntryList.add(new State("GO", "Gorizia", dummyArray));
      stateEntryList.add(new State("GR", "Grosseto", dummyArray));
      stateEntryList.add(new State("IM", "Imperia", dummyArray));
      stateEntryList.add(new State("IS", "Isernia", dummyArray));
      stateEntryList.add(new State("SP", "La Spezia", dummyArray));
      stateEntryList.add(new State("AQ", "L'Aquila", dummyArray));
      stateEntryList.add(new State("LT", "Latina", dummyArray));
      stateEntryList.add(new State("LE", "Lecce", dummyArray));
      stateEntryList.add(new State("LC", "Lecco", dummyArray));
      stateEntryList.add(new State("LI", "Livorno", dummyArray));
      stateEntryList.add(new State("LO", "Lodi", dummyArray));
      stateEntryList.add(new State("LU", "Lucca", dummyArray));
      stateEntryList.add(new State("MC", "Macerata", dummyArray));
      stateEntryList.add(new State("MN", "Mantua", dummyArray));
      stateEntryList.add(new State("MS", "Massa and Carrara", dummyArray));
      stateEntryList.add(new State("MT", "Matera", dummyArray));
      stateEntryList.add(new State("VS", "Medio Campidano", dummyArray));
      stateEntryList.add(new State("ME", "Messina", dummyArray));
      stateEntryList.add(new State("MI", "Milan", dummyArray));
      stateEntryList.add(new State("MO", "Modena", dummyArray));
      stateEntryList.add(new State("MB", "Monza and Brianza", dummyArray));
      stateEntryList.add(new State("NA", "Naples", dummyArray));
      stateEntryList.add(new State("NO", "Novara", dummyArray));
      stateEntryList.add(new State("NU", "Nuoro", dummyArray));
      stateEntryList.add(new State("OG", "Ogliastra", dummyArray));
      stateEntryList.add(new State("OT", "Olbia-Tempio", dummyArray));
      stateEntryList.add(new State("OR", "Oristano", dummyArray));
      stateEntryList.add(new State("PD", "Padua", dummyArray));
      stateEntryList.add(new State("PA", "Palermo", dummyArray));
      stateEntryList.add(new State("PR", "Parma", dummyArray));
      stateEntryList.add(new State("PV", "Pavia", dummyArray));
      stateEntryList.add(new State("PG", "Perugia", dummyArray));
      stateEntryList.add(new State("PU", "Pesaro and Urbino", dummyArray));
      stateEntryList.add(new State("PE", "Pescara", dummyArray));
      stateEntryList.add(new State("PC", "Piacenza", dummyArray));
      stateEntryList.add(new State("PI", "Pisa", dummyArray));
      stateEntryList.add(new State("PT", "Pistoia", dummyArray));
      stateEntryList.add(new State("PN", "Pordenone", dummyArray));
      stateEntryList.add(new State("PZ", "Potenza", dummyArray));
      stateEntryList.add(new State("PO", "Prato", dummyArray));
      stateEntryList.add(new State("RG", "Ragusa", dummyArray));
      stateEntryList.add(new State("RA", "Ravenna", dummyArray));
      stateEntryList.add(new State("RC", "Reggio Calabria", dummyArray));
      stateEntryList.add(new State("RE", "Reggio Emilia", dummyArray));
      stateEntryList.add(new State("RI", "Rieti", dummyArray));
      stateEntryList.add(new State("RN", "Rimini", dummyArray));
      stateEntryList.add(new State("RM", "Rome", dummyArray));
      stateEntryList.add(new State("RO", "Rovigo", dummyArray));
      stateEntryList.add(new State("SA", "Salerno", dummyArray));
      stateEntryList.add(new State("SS", "Sassari", dummyArray));
      stateEntryList.add(new State("SV", "Savona", dummyArray));
      stateEntryList.add(new State("SI", "Siena", dummyArray));
      stateEntryList.add(new State("SO", "Sondrio", dummyArray));
      stateEntryList.add(new State("SR", "Syracuse", dummyArray));
      stateEntryList.add(new State("TA", "Taranto", dummyArray));
      stateEntryList.add(new State("TE", "Teramo", dummyArray));
      stateEntryList.add(new State("TR", "Terni", dummyArray));
      stateEntryList.add(new State("TP", "Trapani", dummyArray));
      stateEntryList.add(new State("TN", "Trentino", dummyArray));
      stateEntryList.add(new State("TV", "Treviso", dummyArray));
      stateEntryList.add(new State("TS", "Trieste", dummyArray));
      stateEntryList.add(new State("TO", "Turin", dummyArray));
      stateEntryList.add(new State("UD", "Udine", dummyArray));
      stateEntryList.add(new State("VA", "Varese", dummyArray));
      stateEntryList.add(new State("VE", "Venice", dummyArray));
      stateEntryList.add(new State("VB", "Verbano-Cusio-Ossola", dummyArray));
      stateEntryList.add(new State("VC", "Vercelli", dummyArray));
      stateEntryList.add(new State("VR", "Verona", dummyArray));
      stateEntryList.add(new State("VV", "Vibo Valentia", dummyArray));
      stateEntryList.add(new State("VI", "Vicenza", dummyArray));
      stateEntryList.add(new State("VT", "Viterbo", dummyArray));
    }

    // For any region other than US or IT nothing was added, so the result is empty, without even
    // the placeholder.
    return stateEntryList;
  }

  /**
   * Used only for city names. Collections.sort is stable, so names equal apart from case, such as
   * "Bari" and "bari", keep their incoming order.
   */
  static class CaseInsensitiveComparator implements Comparator<String> {
    @Override
    public int compare(String v1, String v2) {
      return compareNames(v1, v2);
    }

    /**
     * Compares character by character after case folding, so "apo" against "DPO" is negative and
     * "Apo" against "aPO" is zero. A null name would throw.
     */
    public int compareNames(String name1, String name2) {
      return name1.compareToIgnoreCase(name2);
    }
  }

  /**
   * Used only by parseStates, and it never sees the placeholder, because that entry is added after
   * sorting.
   */
  static class StateComparator implements Comparator<State> {
    @Override
    public int compare(State s1, State s2) {
      return compareStates(s1, s2);
    }

    /**
     * A null or empty city list counts as having no cities. For example, AL with no cities and AA
     * with ["APO"] compare as AL first even though AA is alphabetically earlier. Two states in the
     * same group fall through to a case-insensitive comparison of code, so "ca" against "CO" is
     * negative.
     */
    public int compareStates(State s1, State s2) {
      // States without cities come before states with cities
      if (s1.cities != null && s1.cities.size() > 0
          && (s2.cities == null || s2.cities.size() == 0)) {
        // Only s1 has cities, so returning 1 places s1 after s2.
        return 1;
      } else if (s2.cities != null && s2.cities.size() > 0
          && (s1.cities == null || s1.cities.size() == 0)) {
        // Only s2 has cities, so returning -1 places s1 first.
        return -1;
      } else if (s1.cities != null && s1.cities.size() > 0 && s2.cities != null
          && s2.cities.size() > 0) {
        // Alphabetical by state code
        return s1.code.compareToIgnoreCase(s2.code);
      } else {
        // Alphabetical by state code
        return s1.code.compareToIgnoreCase(s2.code);
      }
    }
  }

}
