package net.brarerio.ghostworld.bean;

/**
 * Reply of the legacy getVipInfo call: the days of membership left.
 */
public class VipTimeBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String vipsurplusday;

        public String getVipsurplusday() {
            return vipsurplusday;
        }
    }
}
