package com.alnoro.jallator.tools;

import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.wrenda.commonlibrary.model.ServerKind;

public class AppEdition {

  public static final int serverLevel = (ServerUrls.serverKind() == ServerKind.STAGE) ? 3 : 1;

  public static final String editionName = (isET() ? "GLASS" : "PREMIUM");

  /** Finish of an item whose saved data names none: the edition's own. */
  public static final String defaultFinish = editionName;

  public static boolean isET() {
    return Edition.ET.ordinal() == 0;
  }

  public enum Edition {
    PT, ET;
  }

}
