/*
 * Collects a search result. addIdScore appends to the id and score lists together, so position i
 * in both describes the same hit; in the tests hits come nearest first, as ids [2, 1] with scores
 * 0.05 and 2.25. The key and business id lists have no initial value and stay null until set.
 */
package com.dornemex.support.milvus;

import java.util.ArrayList;
import java.util.List;

/**
 * 检索结果
 */
public class OutData {
    /**
     * 按相似度排序的 id
     */
    private List<Long> idList = new ArrayList<>();
    /**
     * 与 idList 对应的距离
     */
    private List<Float> scoreList = new ArrayList<>();
    /**
     * 输出字段 id 的值
     */
    private List<?> keyList;
    /**
     * 其他输出字段（业务 id）的值
     */
    private List<?> businessIdList;

    public void addIdScore(long id, float score) {
        idList.add(id);
        scoreList.add(score);
    }

    public List<Long> getIdList() {
        return idList;
    }

    public List<Float> getScoreList() {
        return scoreList;
    }

    public List<?> getKeyList() {
        return keyList;
    }

    public void setKeyList(List<?> keyList) {
        this.keyList = keyList;
    }

    public List<?> getBusinessIdList() {
        return businessIdList;
    }

    public void setBusinessIdList(List<?> businessIdList) {
        this.businessIdList = businessIdList;
    }
}
