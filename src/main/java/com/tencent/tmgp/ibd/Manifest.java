package com.tencent.tmgp.ibd;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public final static class permission {
        public static final String MIPUSH_RECEIVE             = "com.tencent.tmgp.ibd.permission.MIPUSH_RECEIVE"; 
    }
}
