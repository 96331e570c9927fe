package com.ixretia.wasp.persistentstore;
