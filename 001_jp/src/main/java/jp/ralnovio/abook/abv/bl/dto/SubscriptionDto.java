/*
 * Collects a product's subscription periods in the order they are added and renders them as one
 * log line. addPeriod appends a Period to historyList. toString writes productId and delFlg, then
 * one bracketed group per period.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionDto {

    public int delFlg;
    public String productId;
    public List<Period> historyList = new ArrayList<Period>();

    public void addPeriod(long start, long end, String token) {
        historyList.add(new Period(start, end, token));
    }

    @Override
    public String toString() {
        // Example: productId "p1", delFlg 0 and one period from 1 to 2 with token t give
        // "productId:p1 delFlg:0[start:1 end:2 purchaseToken:t] ".
        StringBuffer buffer = new StringBuffer();

        buffer.append("productId:" + this.productId);
        buffer.append(" delFlg:" + this.delFlg);
        for (Period period : historyList) {
            buffer.append("[start:" + period.start+ " end:" + period.end + " purchaseToken:" + period.purchaseToken + "] ");
        }

        return buffer.toString();
    }

    /**
     * Inner, non-static class, so each Period needs an enclosing SubscriptionDto instance, which
     * addPeriod supplies.
     */
    public class Period {

        public long start;
        public long end;
        public String purchaseToken;

        public Period(long start, long end, String purchaseToken) {
            this.start = start;
            this.end = end;
            this.purchaseToken = purchaseToken;
        }
    }
}
