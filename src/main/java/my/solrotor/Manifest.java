package my.solrotor;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {

    public static final class permission {
        /**
         * Uses the package-prefixed C2D_MESSAGE permission name required for cloud-to-device
         * messaging.
         */
        public static final String C2D_MESSAGE = "my.solrotor.permission.C2D_MESSAGE";
    }
}
