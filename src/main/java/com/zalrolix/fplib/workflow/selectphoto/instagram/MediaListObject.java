package com.zalrolix.fplib.workflow.selectphoto.instagram;

import java.util.List;

/**
 * One page of the Instagram Graph API media list as Gson reads it: {"data":[...], "paging":{"next":...}}.
 */
public class MediaListObject {
    private List<DataBean> data;
    private PagingBean paging;

    public List<DataBean> getData() {
        return data;
    }

    public PagingBean getPaging() {
        return paging;
    }

    /** One media item, with the fields InstagramGalleryProvider.cFields asks for. */
    public static class DataBean {
        private String id;
        private String media_type;
        private String media_url;
        private String timestamp;

        public String getId() {
            return id;
        }

        public String getMedia_type() {
            return media_type;
        }

        public String getMedia_url() {
            return media_url;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }

    public static class PagingBean {
        private String next;

        /** The URL of the next page, absent on the last page. */
        public String getNext() {
            return next;
        }
    }
}
