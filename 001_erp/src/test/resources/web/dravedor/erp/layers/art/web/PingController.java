package dravedor.erp.layers.art.web;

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
}
