/*
 * Exposes the per-URI request counts recorded in SchemeFilter.cacheUriRecord. One endpoint returns
 * a sorted snapshot of the table's cells, and the other clears the table. Both lock the table
 * object itself, so a snapshot and a reset cannot interleave.
 */
package com.lc.ibps.cloud.gateway.provider;

import com.google.common.collect.Table;
import com.lc.ibps.cloud.gateway.comparator.CellComparator;
import com.lc.ibps.cloud.gateway.filter.SchemeFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * <p>UriResourcesProvider.java</p>
 * <p>对http请求访问的进行监控</p>
 */
@RestController
@ApiIgnore
@RequestMapping("/uri-resources")
public class UriResourcesProvider {
    /**
     * 获取请求信息
     */
    @RequestMapping
    public ResponseEntity<List<Table.Cell<String, String, AtomicLong>>> uriResources(){
        List<Table.Cell<String, String, AtomicLong>> cellList;
        // The cells are copied into a list while holding the lock, so the later sort and
        // serialization work on a list that a concurrent reset cannot alter.
        synchronized (SchemeFilter.cacheUriRecord) {
            Set<Table.Cell<String, String, AtomicLong>> cells = SchemeFilter.cacheUriRecord.cellSet();
            cellList=new ArrayList<>(cells);
            // The order comes entirely from CellComparator and is applied to the copy, not to the
            // table.
            Collections.sort(cellList,new CellComparator());
        }
        return new ResponseEntity<List<Table.Cell<String, String, AtomicLong>>>(cellList, HttpStatus.OK);
    }

    /**
     * 重置数据
     */
    @RequestMapping("/reset")
    public ResponseEntity<Void> resetUriResources(){
        synchronized (SchemeFilter.cacheUriRecord) {
            // Clearing under the same monitor as the snapshot means a reader sees either all the
            // old cells or none of them.
            SchemeFilter.cacheUriRecord.clear();
        }
        return new ResponseEntity<Void>(HttpStatus.OK);
    }
}
