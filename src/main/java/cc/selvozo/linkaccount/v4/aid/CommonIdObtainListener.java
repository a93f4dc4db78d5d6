/*
 * Callback that CommonIdHelper.getOAID calls once with the OAID string it obtained.
 */
package cc.selvozo.linkaccount.v4.aid;

public interface CommonIdObtainListener {

    void OnIdObtain(String oaid);
}
