/*
 * Empty holder type whose only constructor is protected and takes no arguments.
 */
package com.garnetor.wasp.security.http.digest;

public class AuthenticationInfoStructure
    {
    protected AuthenticationInfoStructure()
        {        
        }                
    }
