/*
 * Constant text for the about page; lines starting with '$' become bold headings once wrapped.
 */
package unnamed;

public final class AboutText {

    public static final String text = "$Tin tức\nĐọc tin tức mới nhất trên điện thoại di động: chọn chuyên mục, xem tóm tắt và toàn bài.\n \n"
            + "$Phát triển\nTalsavel\n \n$Yêu cầu\nĐiện thoại hỗ trợ MIDP 2.0 và kết nối GPRS";
}
