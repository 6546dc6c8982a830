<p>Hello ${name}</p>
