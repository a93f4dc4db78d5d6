/*
 * Maps an ability to the failure code ResultDispatcher reports; any value other than 1 or 2, even
 * a negative one, gets 10005.
 */
package cc.selvozo.linkaccount.config;

public class OperatorCodes {

    /** The failure code of an ability: 0 pre-login → 10005, 1 login token → 10006, 2 mobile code → 10007. */
    public static int fromAbility(int ability) {
        switch (ability) {
            case 1:
                return 10006;
            case 2:
                return 10007;
            default:
                return 10005;
        }
    }
}
