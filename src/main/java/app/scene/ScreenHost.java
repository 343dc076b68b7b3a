/*
 * Paged host contract: page count, current page, and whether a page exists.
 */
package app.scene;

public interface ScreenHost {
    boolean hasPage(int page);

    int getPageCount();

    int getCurrentPage();
}
