/*
 * Holds an array of ServiceInfoData and lazily builds a sorted copy of it, which is cached until
 * the array is replaced through setServiceInfoDatas.
 */
package com.ixretia.wasp.management.console.web.data;

import com.ixretia.web.util.PropertyComparator;

import java.util.Arrays;

public class ServiceInfoArrayData {
    public ServiceInfoData[] serviceInfoDatas;
    private ServiceInfoData[] serviceInfoDatasSorted;

    public ServiceInfoArrayData(ServiceInfoData[] serviceInfoDatas) {
        this.serviceInfoDatas = serviceInfoDatas;
        serviceInfoDatasSorted = null;
    }

    public ServiceInfoData[] getServiceInfoDatas() {
        return serviceInfoDatas;
    }

    public void setServiceInfoDatas(ServiceInfoData[] serviceInfoDatas) {
        this.serviceInfoDatas = serviceInfoDatas;
        serviceInfoDatasSorted = null;
    }

    public ServiceInfoData[] sort() {
        if (serviceInfoDatasSorted == null) {
            serviceInfoDatasSorted = new ServiceInfoData[serviceInfoDatas.length];
            // Sorting a copy leaves the public array in its given order.
            System.arraycopy(serviceInfoDatas, 0, serviceInfoDatasSorted, 0, serviceInfoDatas.length);
            // Sorts in two passes, by name and then by context; since Arrays.sort on objects is
            // stable, the result is ordered by context, with names ascending inside each context.
            Arrays.sort(serviceInfoDatasSorted, new PropertyComparator("serviceInfo.service.name", PropertyComparator.SORT_ORDER_ASCENDING));
            Arrays.sort(serviceInfoDatasSorted, new PropertyComparator("serviceInfo.service.context", PropertyComparator.SORT_ORDER_ASCENDING));
            return serviceInfoDatasSorted;
        } else {
            return serviceInfoDatasSorted;
        }
    }
}
