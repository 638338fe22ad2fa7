/*
 * Wraps a raw response map into typed sections: info with status and count, dataset with rows and
 * a page marker, and an error marker. Each section object is created only when its key holds a
 * non-null value, so absent sections stay null. Nested values are cast directly, so a section that
 * is not a HashMap, or a count that is not an Integer, makes the constructor throw
 * ClassCastException.
 */
package app.response;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class ApiResponse {
    /**
     * Each of these stays null when the raw map lacks the key or maps it to null.
     */
    public ResultInfo info = null;
    public Dataset dataset = null;
    public ApiError error = null;

    /**
     * Inner (non-static) classes, so each instance belongs to an ApiResponse and outside code
     * needs an enclosing instance to create one.
     */
    public class ResultInfo {
        public String status = null;
        /**
         * Stays 0 when the info map has no count.
         */
        public int count = 0;
    }

    public class Dataset {
        public class PageInfo { }
        public List<HashMap<String, Object>> rows = null;
        public PageInfo page = null;
    }

    public class ApiError { }


    /***
     * Init API Response
     * @param rawResponse Raw response map
     */
    public ApiResponse(HashMap<String, Object> rawResponse) {

        // A null raw map leaves all three sections null.
        if(rawResponse != null) {
            if(rawResponse.get("info")!=null) {
                info = new ResultInfo();
                HashMap<String, Object> infoData = (HashMap) rawResponse.get("info");

                if(infoData.get("status")!=null) {
                    info.status = infoData.get("status").toString();
                }
                if(infoData.get("count")!=null) {
                    // Unboxing cast: the value must be an Integer; a Long or String here throws
                    // ClassCastException.
                    info.count = (int) infoData.get("count");
                }
                if(infoData.get("statusKey")!=null) {
                    infoData.get("statusKey").toString();
                }
                if(infoData.get("message")!=null) {
                    infoData.get("message").toString();
                }
            }

            if(rawResponse.get("dataset")!=null) {
                dataset = new Dataset();
                HashMap<String, Object> datasetData = (HashMap) rawResponse.get("dataset");

                if(datasetData.get("data")!=null) {
                    // rows refers to the same list object held in the raw map; each row maps
                    // column names to values.
                    dataset.rows = (List) datasetData.get("data");
                }
                if(datasetData.get("page")!=null) {
                    // The page object is created whenever a page entry exists; it carries no
                    // fields.
                    if(dataset.page==null) { dataset.page = dataset.new PageInfo(); }
                    HashMap<String, Object> pageData = (HashMap) datasetData.get("page");

                    if(pageData.get("currentPage")!=null) {
                        ((Integer) pageData.get("currentPage")).intValue();
                    }
                    if(pageData.get("counterPerPage")!=null) {
                        ((Integer) pageData.get("counterPerPage")).intValue();
                    }
                    if(pageData.get("pageSize")!=null) {
                        ((Integer) pageData.get("pageSize")).intValue();
                    }
                    if(pageData.get("fetchRecordCount")!=null) {
                        ((Integer) pageData.get("fetchRecordCount")).intValue();
                    }
                    if(pageData.get("totalRecordCount")!=null) {
                        ((Integer) pageData.get("totalRecordCount")).intValue();
                    }
                    if(pageData.get("startPage")!=null) {
                        ((Integer) pageData.get("startPage")).intValue();
                    }
                    if(pageData.get("endPage")!=null) {
                        ((Integer) pageData.get("endPage")).intValue();
                    }
                    if(pageData.get("prevPage")!=null) {
                        ((Integer) pageData.get("prevPage")).intValue();
                    }
                    if(pageData.get("nextPage")!=null) {
                        ((Integer) pageData.get("nextPage")).intValue();
                    }
                    if(pageData.get("totalPageCount")!=null) {
                        ((Integer) pageData.get("totalPageCount")).intValue();
                    }
                }
            }

            if(rawResponse.get("error")!=null) {
                // Created whenever an error entry exists, whatever it contains.
                error = new ApiError();
                HashMap<String, Object> errorData = (HashMap) rawResponse.get("error");

                if(errorData.get("type")!=null) {
                    errorData.get("type").toString();
                }
                if(errorData.get("message")!=null) {
                    errorData.get("message").toString();
                }
            }

        }
    }
}
