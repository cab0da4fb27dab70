package dravedor.erp.layers.art.web;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionTemplate;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * A web controller of the test home's art layer. ServerTestSupport compiles it into the layer's
 * binary/classes, so only the layer's class loader sees it.
 */
@Controller
public class PingController {
	@RequestMapping("/ping")
	@ResponseBody
	public String ping() {
		return "pong";
	}

	/** Holds a transaction of the signed-in user's data area for half a second. */
	@RequestMapping("/hold")
	@ResponseBody
	public String hold() {
		return (String) DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			Object one = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession().getSQLQuery("select 1").uniqueResult();
			Thread.sleep(500);
			DravedorSession.ttscommit();
			return "held " + one;
		});
	}
}
