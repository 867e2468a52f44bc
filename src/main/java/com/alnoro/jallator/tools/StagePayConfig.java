package com.alnoro.jallator.tools;

/**
 * AppEdition as the payment code reads it: the pay mode follows the server level (3 on the stage
 * server, else 1), which is also the wallet environment (test 3, production 1).
 */
public class StagePayConfig extends AppEdition {
    public static final int stagePayMode = serverLevel;
    public static final int mode = stagePayMode;
    public static final int ENVIRONMENT = stagePayMode;
}
