// Stand-in for Nammu, which is not served: only the members this app calls (see Nammu).
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
