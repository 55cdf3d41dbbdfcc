// Stand-in for the host platform's page cache class: the values kept for one open page.
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;

public abstract class PageCache implements IPageCache {
}
