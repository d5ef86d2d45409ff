/*
 * Paged variant of HttpResult that carries one page of items plus paging counters. The ReturnCode
 * constructor reports an error with the defaults of page 1, 10 per page and no totals. The list
 * constructor keeps the inherited SUCCESS code and derives totalPage from the counts.
 */
package com.telnevex.iorder.http.result;

import com.telnevex.iorder.http.ReturnCode;

import java.util.List;

public class HttpPageBeanResult<T> extends HttpResult<T> {
    private Integer pageIndex = 1;
    private Integer pageCount = 10;
    private Integer totalNum = 0;
    /**
     * Starts at 0, because totalNum's initializer runs first, so the error constructor leaves no
     * pages and hasNextPage false.
     */
    private Integer totalPage = totalNum;
    private List<T> list = null;
    public HttpPageBeanResult(ReturnCode ret) {
        super(ret);
    }
    public HttpPageBeanResult(List<T> list, Integer pageIndex, Integer pageCount, Integer totalNum) {
        this.list = list;
        // Ceiling division: 25 items at 10 per page gives 2 + 1 = 3 pages. A pageCount of 0 throws
        // ArithmeticException.
        totalPage = totalNum / pageCount + (totalNum % pageCount == 0 ? 0 : 1);
        this.totalNum = totalNum;
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
    }
    public Integer getPageIndex() {
        return pageIndex;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public Integer getTotalNum() {
        return totalNum;
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    public List<T> getList() {
        return list;
    }

    public boolean hasList() {
        return list != null && list.size() > 0;
    }

    public boolean hasNextPage() {
        return pageIndex < totalPage;
    }
}
