package com.zaldalix.xiliuji;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.zaldalix.xiliuji.permission.MIPUSH_RECEIVE";
    }
}
