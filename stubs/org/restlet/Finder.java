/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Finder, the
 * restlet that a Router attaches for a resource class. For each call it builds the resource and
 * calls the handler of the call's method.
 */
package org.restlet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * The resource is built with its (Context, Request, Response) constructor. A resource that
 * changes the status from 200 while being built has refused the call: nothing else is done. Then
 * GET and HEAD go to handleGet, POST, PUT and DELETE to their handlers, each only when the
 * matching allowXxx method returns true; otherwise the answer is 405 with the allowed methods.
 */
public class Finder extends Restlet {

  private final Class<? extends Resource> targetClass;

  public Finder(Context context, Class<? extends Resource> targetClass) {
    super(context);
    this.targetClass = targetClass;
  }

  @Override
  public void handle(Request request, Response response) {
    Resource resource = createResource(request, response);
    if (!Status.SUCCESS_OK.equals(response.getStatus())) {
      return;
    }
    Method method = request.getMethod();
    if (Method.GET.equals(method) || Method.HEAD.equals(method)) {
      if (resource.allowGet()) {
        resource.handleGet();
        return;
      }
    } else if (Method.POST.equals(method)) {
      if (resource.allowPost()) {
        resource.handlePost();
        return;
      }
    } else if (Method.PUT.equals(method)) {
      if (resource.allowPut()) {
        resource.handlePut();
        return;
      }
    } else if (Method.DELETE.equals(method)) {
      if (resource.allowDelete()) {
        resource.handleDelete();
        return;
      }
    }
    response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    if (resource.allowGet()) {
      response.getAllowedMethods().add(Method.GET);
      response.getAllowedMethods().add(Method.HEAD);
    }
    if (resource.allowPost()) {
      response.getAllowedMethods().add(Method.POST);
    }
    if (resource.allowPut()) {
      response.getAllowedMethods().add(Method.PUT);
    }
    if (resource.allowDelete()) {
      response.getAllowedMethods().add(Method.DELETE);
    }
  }

  private Resource createResource(Request request, Response response) {
    try {
      Constructor<? extends Resource> constructor = targetClass.getConstructor(Context.class, Request.class, Response.class);
      return constructor.newInstance(getContext(), request, response);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new IllegalStateException("Unable to create the resource " + targetClass.getName(), cause);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Unable to create the resource " + targetClass.getName(), e);
    }
  }
}
