/*
 * Supplies the in-app billing setup for each regional build: a Base64 public key chosen by the
 * running app's package name, and an Intent for binding the store's billing service. Both methods
 * are static and keep no state, so they can be called in any order and as often as needed. Keys
 * are fixed constants selected by exact string match.
 */
package com.valvirio.mevius;

import android.content.Context;
import android.content.Intent;

public final class ProductFlavorConfig {
    /**
     * Default key, returned for any package name that matches none of the three regional names
     * below.
     */
    private static final String mBase64PubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArg9uewwCN4QJaz/P0iZzBtyu0kP4Eb44BuzBAPrK01pmiOL+M9UUGKM8qxIrVr1ieR7q8ozBv5zo7fTlvXUeUIWgk875NMtK8+I7gbvJO71PAyGQWXOpbSJucXHQArNpYgN4X7cIG5k6LKx84Qcw5BymMGW5xlMMQkug7Zs4wVqLNv9op4VvOGSmJmTRRpHiK0Hrdru/TKb5moAD51OK942+leXDVDPw+VB2kYW2AzSpCxDKm1zo3P7E9qbIlaaQ6EzF2+dQGInzgAvqQQh+sV6Bdxr6iy/T4GRo/GozoL/5QPSmeYBj7oaXsiMuktFHgEjGsEcWOgr9HUIig8TQRQIDAQAB";
    private static final String mBase64PubKeyKR = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsDz1Zm60fvc5YxC0yvn2vG71fSJELaHAL7NDe6bNgWI/hJB1aG42ma8CLDJFf8KqBsg0ddSeK/qfU9XkCjAzBekprdsUpjNVEtHw4rnH1FVDdFPYdeuGWw+yWZ/Nzjxg++iznmLazaQ2wzlJIfingNWgpVEoM8AgP0KM1zN1qVmkWZmAk8SZSOiYdWKmw2+w/L9l1UMmnQdLYp/4I4dZwjPpzPHlrQY8Gv50o/tdxuLLbX6Ix62cepCtn6hDu+aCd/rYtknfeCUez7ycIL4ZSs23Ihpo+DZq7NB2HGeSkZTEo86dL8To5ImT8/Bup4JWSI0m4CjjHrzUk30WlFn40wIDAQAB";
    private static final String mBase64PubKeyNE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3GIf6VvEJ9QbxACzhAQVBdD9MzeFpcASzq7yqYAXb2IrB5ypME6pCXkvI8T6miwqzwkp0A/OSHVAhmn5R5W5HxxLjBFpZ0fgxru36vFFFvzNWGGEElAPYBrZkDSRp04P5g5JZfJoxecWRr7NOztuuKfvKnm3tCuYubOdcJuhAk0qFH+r30eLl/lHLRAS8n4MplmF4b/Y4baoqowWJ3LxbVE8m97SqAPi+YAN503hcualPO0sdg+d8GxsRL+J0O7NNOLqzJIEPHyTp+FCYCu2Cri5C8BTbOQwKCv1NbYsB4C2RoVXZY/neEKA6LJnZ5+Z3oKtSOacotzcZlxKOoSjUQIDAQAB";
    private static final String mBase64PubKeyTC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhFEH2YmiIoXFxfBXM60Y66ZCoyQq7Rg32cf6bChrfIa96Pcy+tS/zkHELg24+kG4XNT75OeSPiUnVGjd+yhKOyA1QdBY6LA2QjQCe2eL9O7hGCTYkgXJBReyKYGyZ1dfgI5tNKsVFXjeOBRQz5Ao6jPbGUtlKuRsDEcU7hYJedOTn7YY4KnpFCv0UzPb4fqfNxattqGz+oI8tqWTSJmS7hWs14tT5oqUP1fGCHyXAyQMmLlTCSkLeboTzYyW5lPnYwls6byKFbMfuD304SLaLfK1+S414yQvJP2+82ht9FfkrLKbK8NCSiDEgaxmH+R5naZhzA0qD2ezxN1q3yZzJwIDAQAB";

    // Picks the billing public key matching the installed regional package; useDummy is ignored.
    public static String getBase64PublicKey(Context context, boolean useDummy) {
        String str;
        String packageName = context.getPackageName();
        // compareTo gives 0 only for an exact, case-sensitive match, so a suffixed name such as
        // com.valvirio.android_googleplay.mobiusff_kr.debug matches no branch and gets the default
        // key.
        if ("com.valvirio.android_googleplay.mobiusff_ne".compareTo(packageName) == 0) {
            str = mBase64PubKeyNE;
        } else if ("com.valvirio.android_googleplay.mobiusff_kr".compareTo(packageName) == 0) {
            str = mBase64PubKeyKR;
        } else if ("com.valvirio.android_googleplay.mobiusff_tc".compareTo(packageName) == 0) {
            str = mBase64PubKeyTC;
        } else {
            str = mBase64PubKey;
        }
        return str;
    }

    public static Intent createIabServiceIntent(Context context, boolean useDummy) {
        // The action names the billing service to bind; setting the package on the next line makes
        // the Intent explicit, which Android requires for bindService from 5.0 on, and limits
        // binding to the com.android.vending app.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }
}
