/*
 * Turns a map from encoded operation ids to user collections into a list of OperationWrapper
 * entries for display: one entry per map key, plus a final "*" entry covering all of them.
 */
package com.ixretia.wasp.management.console.web.data;

import com.ixretia.wasp.dd.DescriptorConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OperationACLWrapper {
    List operations;
    Map operationAclMap;

    public OperationACLWrapper(Map operationAclMap) {
        this.operationAclMap = operationAclMap;
        operations = new ArrayList();

        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();

        Iterator iOperationNames = operationAclMap.keySet().iterator();

        String operationName = null;
        String operationId = null;

        String allOperationName = "*";
        String allOperationId = null;

        // Each key is decoded into a display name, and the ids are also joined with ", " so the
        // "*" entry carries them all; for example, keys a and b give "a, b", in the map's key
        // order.
        while (iOperationNames.hasNext()) {
            operationId = (String) iOperationNames.next();
            DescriptorConverter.decodeName(operationId, nameHolder);
            operationName = nameHolder.name;
            Collection users = (Collection) operationAclMap.get(operationId);

            OperationWrapper opWrapper = new OperationWrapper(operationId, operationName, users);
            if (opWrapper != null) operations.add(opWrapper);

            if (allOperationId != null) {
                allOperationId = allOperationId + ", " + operationId;
            } else {
                allOperationId = operationId;
            }
        }

        // The "*" entry has no user collection, and on an empty map its id stays null.
        OperationWrapper allOperationWrapper = new OperationWrapper(allOperationId, allOperationName, null);
        operations.add(allOperationWrapper);
    }

    public List getOperations() {
        return operations;
    }

    public void setOperations(List operations) {
        this.operations = operations;
    }

    public Map getOperationAclMap() {
        return operationAclMap;
    }

    public void setOperationAclMap(Map operationAclMap) {
        this.operationAclMap = operationAclMap;
    }
}
