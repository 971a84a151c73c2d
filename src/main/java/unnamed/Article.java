/*
 * Mutable data holder, one per XML item, filled by Category.open.
 */
package unnamed;

public final class Article {

    public int id;
    public String title;
    public String summary;
    public String date;
    public int[] images;
}
