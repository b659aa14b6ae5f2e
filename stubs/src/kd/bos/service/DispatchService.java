// Stand-in for the kd.bos platform class, which can't be had here: calls a service method through its factory.
package kd.bos.service;

/**
 * Calls methodName on the service that the factory class hands out for serviceName.
 */
public interface DispatchService {
    Object invoke(String factoryClassName, String serviceName, String methodName, Object... args);
}
