package com.daldator.jcms.service;

import static org.junit.Assert.assertNotNull;

import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import org.junit.Test;

/**
 * The services that the properties "service.&lt;name&gt;" of the site name, which the ServiceManager
 * loads again at each change of the properties.
 */
public class ServiceManagerTest extends JcmsTestCase4 {

  public static class ReadService implements Service {
    public boolean supports(String action) {
      return "read".equals(action);
    }

    public ServiceResponse execute(ServiceForm form) {
      return ServiceResponse.success(null);
    }
  }

  public static class WriteService extends ReadService {
    @Override
    public boolean supports(String action) {
      return "write".equals(action);
    }
  }

  /** Each of the services that the property of a name lists answers its action. */
  @Test
  public void eachServiceOfANameAnswersItsAction() {
    JcmsTestCaseUtil.setProperty("service.files", ReadService.class.getName() + ", " + WriteService.class.getName());
    assertNotNull(ServiceManager.getInstance().executeService("files", new ServiceForm("read")));
    assertNotNull(ServiceManager.getInstance().executeService("files", new ServiceForm("write")));
  }
}
