/*
 * Contract for screens held in HomeActivity's slots, chained through parents.
 */
package net.brarerio.ghostworld;

public interface Tab {

    void onShow(HomeActivity activity);

    void onHide(HomeActivity activity);

    String getTitle();

    Tab getParent();

}
