package com.qq.e.ads;

import android.app.Activity;

/** A page named like the SDK's own ad pages, for AdDisplayCheckerTest. */
public class SdkPage extends Activity {
}
